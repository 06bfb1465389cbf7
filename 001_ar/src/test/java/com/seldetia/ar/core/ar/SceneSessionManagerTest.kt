/*
 * Checks the center-of-screen hit test on a 1080 by 1920 viewport. A request is queued and
 * answered while the next frame is processed, hitting the simulated floor plane, or failing with
 * "Plane not found" once the planes are cleared.
 */
package com.seldetia.ar.core.ar

import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.SimulatedDevice
import com.seldetia.ar.core.freshWorld
import com.seldetia.ar.core.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SceneSessionManagerTest {
    private val session = Session(freshWorld())
    private val manager = SceneSessionManager().apply { updateSession(session); updateViewport(1080, 1920) }

    private fun centerHit(): Result<HitResult> {
        var result: Result<HitResult>? = null
        manager.requestCenterHitTest { result = it }
        // The request callback runs during processFrame, so result is set before the non-null
        // assertion below.
        manager.processFrame(session.update())
        return result!!
    }

    @Test
    fun centerHitLandsOnTheFloorAndFailsWithoutAPlane() {
        session.update()
        // The first update followed by 600 ms of idling comes before any hit test, so a floor
        // plane is there when the ray is cast.
        idleMain(600)
        val hit = centerHit().getOrThrow()
        assertTrue(hit.trackable is Plane)
        assertEquals(-1.4f, hit.hitPose.ty(), 1e-3f)
        // The center ray meets the floor 1.4 m below the camera and 1.4 m ahead along negative z.
        assertEquals(-1.4f, hit.hitPose.tz(), 1e-3f)

        SimulatedDevice.clearPlanes()
        assertEquals("Plane not found", centerHit().exceptionOrNull()!!.message)
    }
}
