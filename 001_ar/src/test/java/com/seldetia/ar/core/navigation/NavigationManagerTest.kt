/*
 * Drives NavigationManager end to end on a simulated AR session. ARManager frames send geo
 * tracking status to GeoAnchorManager and NavigationManager, and location fixes move navigation
 * forward. Routes are waypoints on longitude 11.0, 100 m apart to the north, so fixes given in
 * metres north land on them. The delegate records state changes, names of reached waypoints,
 * progress reports, and the active route id at failure, and the tests assert on those records. The
 * whole chain is built again for each test.
 */
package com.seldetia.ar.core.navigation

import com.google.ar.core.Anchor
import com.google.ar.core.Session
import com.seldetia.ar.core.ar.ARManager
import com.seldetia.ar.core.ar.ARManagerDelegateAdapter
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.fix
import com.seldetia.ar.core.freshWorld
import com.seldetia.ar.core.idleMain
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.core.testConfig
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationProgress
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.services.NavigationPersistenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationManagerTest {
    private val app = freshWorld()
    private val arSession = Session(app)
    private val ar = ARManager(app).apply { configure(testConfig); updateSession(arSession) }
    private val geo = GeoAnchorManager().apply { setARManager(ar) }
    private val nav = NavigationManager(NavigationPersistenceManager(app)).apply {
        setManagers(geo, LocationManager(app))
        // With map fallback on, a route keeps running through a 40 m frame and only loses its
        // anchors; the last test switches back to plain testConfig and expects the start to fail.
        configure(testConfig.copy(fallbackToMapNavigation = true))
    }
    private val states = mutableListOf<NavigationState>()
    private val reached = mutableListOf<String>()
    private val progress = mutableListOf<PIKDNavigationProgress>()
    /**
     * Starts as "none" so a null route id reported at failure can be told apart from no failure.
     */
    private var failedRouteId: String? = "none"

    init {
        // Joined as the SDK joins them: ARManager's frames reach the geo anchors and navigation.
        ar.delegate = object : ARManagerDelegateAdapter() {
            override fun arManagerDidAddAnchor(anchor: Anchor) = geo.handleAnchorUpdate(anchor)
            // Every status update reaches both managers; navigation reacts to tier changes by
            // removing or restoring its waypoint anchors, as the anchor test checks.
            override fun arManagerDidUpdateGeoTrackingStatus(status: GeoTrackingStatusData) {
                geo.updateGeoTrackingStatus(status)
                nav.handleGeoTrackingStatusUpdate(status)
            }
        }
        nav.delegate = object : NavigationManagerDelegate {
            override fun navigationManagerDidStartRoute(manager: NavigationManager, route: PIKDNavigationPath) {}
            override fun navigationManagerDidUpdateProgress(manager: NavigationManager, progress: PIKDNavigationProgress) { this@NavigationManagerTest.progress += progress }
            override fun navigationManagerDidReachWaypoint(manager: NavigationManager, waypoint: PIKDNavigationWaypoint, index: Int, totalWaypoints: Int, timeToReach: Long?) { reached += waypoint.name }
            override fun navigationManagerDidArriveDestination(manager: NavigationManager, route: PIKDNavigationPath) {}
            override fun navigationManagerDidCompleteRoute(manager: NavigationManager, route: PIKDNavigationPath) {}
            // Reads activeRoute at the moment of failure, while it still points to the failing
            // route.
            override fun navigationManagerDidFailWithError(manager: NavigationManager, error: PIKDError) { failedRouteId = manager.activeRoute?.id }
            override fun navigationManagerDidChangeState(manager: NavigationManager, state: NavigationState) { states += state }
        }
    }

    /**
     * Each frame first sets a fix at 0 m with the given accuracy, 5 m by default, and then runs
     * one session update through ARManager.
     */
    private fun frame(accuracy: Float = 5f) { fix(0.0, accuracy); ar.updateFrame(arSession.update()) }

    private fun startRoute(): PIKDNavigationPath {
        // 100 / 111,195 is about 0.000899 degrees of latitude, so the waypoints sit at 48.0,
        // 48.0009 and 48.0018, named wp0.0, wp100.0 and wp200.0.
        val route = nav.createRoute(
            listOf(0.0, 100.0, 200.0).map { PIKDNavigationWaypoint(name = "wp$it", latitude = 48.0 + it / 111_195.0, longitude = 11.0) },
            "walk"
        ).getOrThrow()
        nav.startNavigation(route.id).getOrThrow()
        // The start finishes asynchronously: the state moves from PREPARING to NAVIGATING and the
        // waypoint anchors appear only after idling.
        idleMain()
        return route
    }

    /** A fix for navigation, past its 500 ms proximity throttle (wall clock). */
    private fun walkTo(northMeters: Double) { Thread.sleep(510); nav.updateLocation(fix(northMeters)) }

    @Test
    fun routeRunsFromStartThroughProgressAndWaypointsToCompletion() {
        ar.enableGeospatialMode { it.getOrThrow() }
        frame()
        startRoute()
        // Standing on wp0.0 reaches it, leaving wp100.0 100 m ahead and two waypoints remaining in
        // the next progress report.
        walkTo(0.0)
        idleMain(1000)
        val last = progress.last()
        assertEquals(100.0, last.distanceToNext, 1.0)
        assertEquals(2, last.waypointsRemaining)
        walkTo(100.0)
        walkTo(200.0)
        // Each walk reaches the next waypoint, and reaching wp200.0, the last one, completes the
        // route and clears activeRoute.
        assertEquals(listOf("wp0.0", "wp100.0", "wp200.0"), reached)
        assertEquals(listOf(NavigationState.PREPARING, NavigationState.NAVIGATING, NavigationState.COMPLETED), states)
        assertNull(nav.activeRoute)
    }

    @Test
    fun waypointAnchorsAreRemovedOnGeoLossBackfilledOnceAndRemovedOnStop() {
        ar.enableGeospatialMode { it.getOrThrow() }
        frame()
        val route = startRoute()
        fun anchorIds() = nav.getRoute(route.id)!!.waypoints.mapNotNull { it.anchorId }
        // Starting creates one geo anchor for each waypoint and stores its id on that waypoint, so
        // the two id sets match.
        assertEquals(geo.anchors.keys, anchorIds().toSet())
        assertEquals(3, geo.anchors.size)
        frame(accuracy = 40f)
        assertTrue("map fallback removes the waypoint anchors", geo.anchors.isEmpty())
        // A 1.5 m frame brings tracking back, but the anchors return only on the next location
        // update after idling, and only once: three anchors, not six.
        frame(accuracy = 1.5f)
        idleMain()
        nav.updateLocation(fix(50.0))
        assertEquals(3, geo.anchors.size)
        assertEquals(geo.anchors.keys, anchorIds().toSet())
        nav.stopNavigation()
        assertTrue("stop removes the waypoint anchors", geo.anchors.isEmpty() && anchorIds().isEmpty())
    }

    @Test
    fun skippingReportsTheSkippedWaypointAsReached() {
        ar.enableGeospatialMode { it.getOrThrow() }
        frame()
        startRoute()
        // Skipping reports the current waypoint as reached before moving on, so wp0.0 appears with
        // no fix near it.
        assertTrue(nav.skipToNextWaypoint())
        assertEquals(listOf("wp0.0"), reached)
        assertEquals("wp100.0", nav.activeRoute!!.currentWaypoint!!.name)
    }

    @Test
    fun routeStoppedBeforeItsAnchorsComeBackStaysStopped() {
        ar.enableGeospatialMode { it.getOrThrow() }
        frame()
        val route = nav.createRoute(
            listOf(0.0, 100.0).map { PIKDNavigationWaypoint(name = "wp$it", latitude = 48.0 + it / 111_195.0, longitude = 11.0) },
            "walk"
        ).getOrThrow()
        nav.startNavigation(route.id).getOrThrow()
        // Stopped while still PREPARING; the pending start must not revive the route after idling,
        // so no NAVIGATING state is recorded and the stored route stays IDLE.
        nav.stopNavigation()
        idleMain(1000)
        assertNull(nav.activeRoute)
        assertEquals(NavigationState.IDLE, nav.getRoute(route.id)!!.state)
        assertEquals(listOf(NavigationState.PREPARING, NavigationState.IDLE), states)
    }

    @Test
    fun startWithoutGeoTrackingFailsAndReportsItsRoute() {
        // Plain testConfig without enableGeospatialMode: startNavigation itself still returns
        // success, and the failure comes during idling with the route marked FAILED and still
        // active when the callback runs.
        nav.configure(testConfig)
        val route = startRoute()
        assertEquals(route.id, failedRouteId)
        assertEquals(NavigationState.FAILED, nav.getRoute(route.id)!!.state)
    }
}
