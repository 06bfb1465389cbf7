package com.seldetia.ar.core.navigation

import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationProgress
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.WaypointState

/**
 * Interface for receiving navigation updates.
 *
 * Implement this interface to receive notifications about navigation events
 * like waypoint reached, route completed, errors, and progress updates.
 */
interface NavigationManagerDelegate {

    /**
     * Called when navigation starts on a route
     *
     * @param manager The navigation manager
     * @param route The route being navigated
     */
    fun navigationManagerDidStartRoute(manager: NavigationManager, route: PIKDNavigationPath)

    /**
     * Called when navigation progress updates
     *
     * @param manager The navigation manager
     * @param progress The current navigation progress
     */
    fun navigationManagerDidUpdateProgress(
        manager: NavigationManager,
        progress: PIKDNavigationProgress
    )

    /**
     * Called when a waypoint's state changes.
     *
     * @param manager The navigation manager
     * @param waypoint The waypoint whose state changed
     * @param index The index of the waypoint in the route
     * @param previousState The previous state of the waypoint
     */
    fun navigationManagerDidUpdateWaypoint(
        manager: NavigationManager,
        waypoint: PIKDNavigationWaypoint,
        index: Int,
        previousState: WaypointState
    ) {
        // Default implementation does nothing
    }

    /**
     * Called when a waypoint is reached
     *
     * @param manager The navigation manager
     * @param waypoint The waypoint that was reached
     * @param index The index of the waypoint in the route
     * @param totalWaypoints The total number of waypoints in the route
     * @param timeToReach Time taken to reach this waypoint
     */
    fun navigationManagerDidReachWaypoint(
        manager: NavigationManager,
        waypoint: PIKDNavigationWaypoint,
        index: Int,
        totalWaypoints: Int,
        timeToReach: Long?
    )

    /**
     * Called when the destination is reached
     *
     * @param manager The navigation manager
     * @param route The completed route
     */
    fun navigationManagerDidArriveDestination(manager: NavigationManager, route: PIKDNavigationPath)

    /**
     * Called when the route is fully completed
     *
     * @param manager The navigation manager
     * @param route The completed route
     */
    fun navigationManagerDidCompleteRoute(manager: NavigationManager, route: PIKDNavigationPath)

    /**
     * Called when an error occurs during navigation
     *
     * @param manager The navigation manager
     * @param error The error that occurred
     */
    fun navigationManagerDidFailWithError(manager: NavigationManager, error: PIKDError)

    /**
     * Called when navigation state changes
     *
     * @param manager The navigation manager
     * @param state The new navigation state
     */
    fun navigationManagerDidChangeState(
        manager: NavigationManager,
        state: NavigationState
    )

    /**
     * Called when navigation mode changes
     *
     * @param manager The navigation manager
     * @param mode The new navigation mode
     */
    fun navigationManagerDidChangeMode(
        manager: NavigationManager,
        mode: NavigationMode
    ) {
        // Default implementation does nothing
    }

    /**
     * Called when AR anchors should be added for a waypoint
     *
     * @param manager The navigation manager
     * @param anchorId The ID for the anchor to be created
     * @param waypoint The waypoint that will have the anchor
     * @param waypointIndex The index of the waypoint in the route
     * @param routeId The ID of the route
     */
    fun navigationManagerDidAddWaypointAnchor(
        manager: NavigationManager,
        anchorId: String,
        waypoint: PIKDNavigationWaypoint,
        waypointIndex: Int,
        routeId: String
    ) {
        // Default implementation does nothing
    }
}
