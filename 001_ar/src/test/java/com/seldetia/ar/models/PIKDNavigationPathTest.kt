/*
 * Checks the navigation path model. Each operation returns a resulting path, or null when it
 * cannot apply. Waypoint states, the current index and the completed distance follow from
 * advancing. Three waypoints 0.001 degrees apart on longitude 13.4 form two legs of nearly equal
 * length.
 */
package com.seldetia.ar.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PIKDNavigationPathTest {
    private fun wp(name: String, lat: Double) = PIKDNavigationWaypoint(name = name, latitude = lat, longitude = 13.4)
    private val path = PIKDNavigationPath.create(name = "walk", waypoints = listOf(wp("a", 52.5000), wp("b", 52.5010), wp("c", 52.5020)))

    @Test
    fun advancingMarksPassedAddsLegAndStopsAtTheEnd() {
        val second = path.advanceToNextWaypoint()!!
        assertEquals(WaypointState.PASSED, second.waypoints[0].state)
        assertEquals(WaypointState.ACTIVE, second.waypoints[1].state)
        assertEquals(second.waypoints[1].distanceFromPrevious!!, second.completedDistance, 1e-6)
        // 0.001 degrees of latitude is about 111 m, so after one of the two legs the completed
        // distance is half the total, within 1 m.
        assertEquals(path.totalDistance / 2, second.completedDistance, 1.0)
        // Advancing from the last waypoint returns null instead of a path.
        assertNull(second.advanceToNextWaypoint()!!.advanceToNextWaypoint())
    }

    @Test
    fun editingWaypointsBeforeTheCurrentKeepsTheTarget() {
        val atC = path.advanceToNextWaypoint()!!.advanceToNextWaypoint()!!
        // Removing a waypoint that lies before the current one keeps c as the target and leaves
        // two waypoints.
        val removed = atC.removeWaypoint(atC.waypoints[0].id)!!
        assertEquals("c", removed.currentWaypoint!!.name)
        assertEquals(2, removed.waypointCount)
        assertNull(path.removeWaypoint("missing"))
        // Inserting x at index 2, between b and c, pushes c back one place, yet c stays the
        // current waypoint.
        val inserted = atC.copy(state = NavigationState.PAUSED).addWaypoint(wp("x", 52.5015), 2)
        assertEquals("c", inserted.currentWaypoint!!.name)
    }

    @Test
    fun validityNeedsTwoValidWaypoints() {
        assertTrue(path.isValid)
        assertFalse(PIKDNavigationPath.create(name = "one", waypoints = listOf(wp("a", 1.0))).isValid)
        // Latitude 95 is outside the range -90 to 90, so the second waypoint is invalid and so is
        // the path.
        assertFalse(PIKDNavigationPath.create(name = "bad", waypoints = listOf(wp("a", 1.0), wp("b", 95.0))).isValid)
    }
}
