/*
 * Bundles the navigation state with the optional route, waypoint, progress and geo-tracking
 * accuracy.
 */
package com.seldetia.ar.models

data class PIKDNavigationSessionState(
    val state: NavigationState,
    val currentRoute: PIKDNavigationPath?,
    val currentWaypoint: PIKDNavigationWaypoint?,
    val currentProgress: PIKDNavigationProgress?,
    val geoTrackingAccuracy: Float? = null
) {
    /**
     * PREPARING also counts, so this is true before active navigation begins.
     */
    val isNavigating: Boolean
        get() = state == NavigationState.PREPARING || state == NavigationState.NAVIGATING
}
