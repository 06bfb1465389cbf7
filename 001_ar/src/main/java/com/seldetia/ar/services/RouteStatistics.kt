/*
 * Serializable route summary whose averageCompletionTime is nullable, unlike the other counts,
 * totals and averages.
 */
package com.seldetia.ar.services

import kotlinx.serialization.Serializable

@Serializable
data class RouteStatistics(
    val totalRoutes: Int,
    val completedRoutes: Int,
    val totalDistance: Double,
    val averageRouteDistance: Double,
    val averageCompletionTime: Long?
)
