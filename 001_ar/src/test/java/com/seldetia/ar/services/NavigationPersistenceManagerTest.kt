/*
 * Checks that a route saved by one NavigationPersistenceManager is read back field by field by a
 * new instance on the same backend. It also checks that deleting the route removes it for later
 * instances. The same round trip runs against SharedPreferences and against the file system.
 */
package com.seldetia.ar.services

import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationWaypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavigationPersistenceManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun roundTrip(backend: StorageBackend) {
        // The route is advanced once and paused, so its state, current index, waypoint states and
        // completed distance all differ from a new route's, and a field lost in storage would
        // show.
        val route = PIKDNavigationPath.create(
            name = "tour",
            description = "old town",
            waypoints = listOf(
                PIKDNavigationWaypoint(name = "start", latitude = 48.0, longitude = 11.0),
                PIKDNavigationWaypoint(name = "end", latitude = 48.001, longitude = 11.0)
            )
        ).advanceToNextWaypoint()!!.copy(state = NavigationState.PAUSED)
        NavigationPersistenceManager(context, backend).saveRoute(route)

        // A second instance must read the route from the backend, not from the writer instance.
        val reader = NavigationPersistenceManager(context, backend)
        // single() requires exactly one stored route.
        val loaded = reader.loadAllRoutes().single()
        assertEquals(route.id, loaded.id)
        assertEquals("old town", loaded.description)
        assertEquals(NavigationState.PAUSED, loaded.state)
        assertEquals(1, loaded.currentWaypointIndex)
        assertEquals(route.waypoints.map { it.name to it.state }, loaded.waypoints.map { it.name to it.state })
        // A 1e-9 tolerance requires the distance to come back from storage essentially unchanged.
        assertEquals(route.completedDistance, loaded.completedDistance, 1e-9)

        reader.deleteRoute(route.id)
        // A third instance checks that the deletion reached the backend.
        assertNull(NavigationPersistenceManager(context, backend).loadRoute(route.id))
    }

    @Test
    fun routeSurvivesANewInstanceInSharedPreferences() = roundTrip(StorageBackend.SHARED_PREFERENCES)

    @Test
    fun routeSurvivesANewInstanceOnTheFileSystem() = roundTrip(StorageBackend.FILE_SYSTEM)
}
