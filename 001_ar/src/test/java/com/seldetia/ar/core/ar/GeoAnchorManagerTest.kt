/*
 * Checks how geospatial tracking quality and geo anchors travel from ARManager frames to
 * listeners. Each test builds one ARManager on a fresh simulated world and session, calling
 * configure before the session is handed over. A test drives it by setting a fix and then running
 * a frame through updateFrame. The first test records the tracking status reported for each frame.
 * The second routes ARManager's anchor callbacks into a GeoAnchorManager and records its resolve,
 * enter and exit events as the user location moves.
 */
package com.seldetia.ar.core.ar

import com.google.ar.core.Anchor
import com.google.ar.core.Session
import com.seldetia.ar.core.fix
import com.seldetia.ar.core.freshWorld
import com.seldetia.ar.core.idleMain
import com.seldetia.ar.core.testConfig
import com.seldetia.ar.models.AnchorState
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.GeoTrackingTier
import com.seldetia.ar.models.PIKDAnchor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoAnchorManagerTest {
    private val app = freshWorld()
    private val arSession = Session(app)
    private val ar = ARManager(app).apply { configure(testConfig); updateSession(arSession) }

    /**
     * Advances the session by one update and passes the resulting frame to ARManager; the status
     * and anchor callbacks these tests check come from this step.
     */
    private fun frame() = ar.updateFrame(arSession.update())

    @Test
    fun geoTrackingTierFollowsEarthAccuracy() {
        val statuses = mutableListOf<GeoTrackingStatusData>()
        ar.delegate = object : ARManagerDelegateAdapter() {
            override fun arManagerDidUpdateGeoTrackingStatus(status: GeoTrackingStatusData) { statuses += status }
        }
        // Geospatial mode must be both supported and enabled before frames report any geo tracking
        // status.
        assertTrue("a fresh session can turn geospatial on", ar.supportsGeospatialMode())
        ar.enableGeospatialMode { it.getOrThrow() }
        // One status is expected per frame, so each accuracy lines up with one list entry: 1.5 m
        // gives HIGH_PRECISION, 8 m GPS_FALLBACK and 40 m UNUSABLE.
        for (accuracy in listOf(1.5f, 8f, 40f)) { fix(0.0, accuracy); frame() }
        assertEquals(
            listOf(GeoTrackingTier.HIGH_PRECISION, GeoTrackingTier.GPS_FALLBACK, GeoTrackingTier.UNUSABLE),
            statuses.map { it.tier }
        )
        assertEquals(listOf("localized", "limited", "notAvailable"), statuses.map { it.state })
        // The 8 m fix gives a normalized accuracy of (20 - 8) / 17.5 = 12 / 17.5, about 0.686.
        assertEquals((20 - 8) / 17.5f, statuses[1].normalizedAccuracy, 1e-4f)
    }

    @Test
    fun anchorResolvesOnALaterFrameAndIsEnteredAndLeftAsFixesMove() {
        val geo = GeoAnchorManager().apply { setARManager(ar) }
        val events = mutableListOf<String>()
        ar.delegate = object : ARManagerDelegateAdapter() {
            // Both added and updated anchors go to GeoAnchorManager, so an anchor made by
            // createAnchor can turn RESOLVED when a later frame reports it.
            override fun arManagerDidAddAnchor(anchor: Anchor) = geo.handleAnchorUpdate(anchor)
            override fun arManagerDidUpdateAnchor(anchor: Anchor) = geo.handleAnchorUpdate(anchor)
        }
        geo.delegate = object : GeoAnchorManagerDelegateAdapter() {
            override fun geoAnchorManagerDidResolveAnchor(manager: GeoAnchorManager, anchor: PIKDAnchor) { events += "resolved" }
            override fun geoAnchorManagerDidEnterRange(manager: GeoAnchorManager, anchor: PIKDAnchor) { events += "entered" }
            override fun geoAnchorManagerDidExitRange(manager: GeoAnchorManager, anchor: PIKDAnchor) { events += "left" }
        }
        ar.enableGeospatialMode { it.getOrThrow() }
        fix(0.0)
        frame()
        var anchor: PIKDAnchor? = null
        // 0.0002 degrees of latitude is about 22 m, so the statue lies close to the fix at 0 m and
        // far from the one at 300 m.
        geo.createAnchor(48.0002, 11.0, 0.0, "statue", "Statue") { anchor = it.getOrThrow() }
        // Idling the main looper delivers the createAnchor callback; the anchor is still RESOLVING
        // until the next frame runs.
        idleMain()
        assertEquals(AnchorState.RESOLVING, anchor!!.state)
        frame()
        assertEquals(AnchorState.RESOLVED, anchor!!.state)
        // The fix at 0 m puts the user in range of the statue and the fix at 300 m takes them out,
        // giving entered and then left after resolved.
        geo.updateUserLocation(fix(0.0))
        geo.updateUserLocation(fix(300.0))
        assertEquals(listOf("resolved", "entered", "left"), events)
    }
}
