/*
 * Holds one snapshot of progress toward the next waypoint, covering distance, bearing, ETA, speed
 * and route totals. It turns those raw metric values into display strings. The format helpers only
 * read the stored fields, and toString combines them into a multi-line summary.
 */
package com.seldetia.ar.models

import android.location.Location
import java.util.Date

data class PIKDNavigationProgress(
    val currentWaypoint: PIKDNavigationWaypoint,
    val userLocation: Location,
    val distanceToNext: Double,              // in meters
    val bearingToNext: Double,               // in degrees
    val completionPercentage: Double,        // 0-100
    val estimatedTimeToNext: Long?,          // milliseconds
    val currentSpeed: Double,                // m/s
    val totalDistance: Double,
    val completedDistance: Double,
    val remainingDistance: Double,
    val waypointsRemaining: Int,
    val timestamp: Date = Date()
) {
    /**
     * Get formatted distance string
     */
    fun getFormattedDistance(): String {
        // Switches to kilometres at 1000 m; for example, 999.9 gives "999.9m" and 1534 gives
        // "1.53km".
        return if (distanceToNext < 1000) {
            String.format("%.1fm", distanceToNext)
        } else {
            String.format("%.2fkm", distanceToNext / 1000)
        }
    }

    /**
     * Get compass direction
     */
    fun getCompassDirection(): String {
        val directions = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Adding 22.5 centres each 45-degree sector on its direction, and % 8 wraps the last
        // sector back to N. For example, 350 gives 372.5 / 45 = 8.27, index 0, "N", while 100
        // gives index 2, "E".
        val index = ((bearingToNext + 22.5) / 45.0).toInt() % 8
        return directions[index]
    }

    /**
     * Get formatted ETA string
     */
    fun getFormattedETA(): String? {
        // Returns null when there is no estimate, and minutes are truncated: 150000 ms (150 s)
        // gives "2 min", and 5400 s gives "1.5 hrs".
        return estimatedTimeToNext?.let { timeToNext ->
            val seconds = timeToNext / 1000.0
            when {
                seconds < 60 -> "< 1 min"
                seconds < 3600 -> {
                    val minutes = (seconds / 60).toInt()
                    "$minutes min"
                }
                else -> {
                    val hours = seconds / 3600
                    String.format("%.1f hrs", hours)
                }
            }
        }
    }

    /**
     * Get current speed in km/h
     */
    fun getFormattedSpeed(): String {
        val kmh = currentSpeed * 3.6  // m/s to km/h
        return String.format("%.1f km/h", kmh)
    }

    override fun toString(): String {
        // trimIndent strips the shared indentation, and a null ETA prints as "unknown".
        return """
            NavigationProgress:
            - To: ${currentWaypoint.name}
            - Distance: ${getFormattedDistance()}
            - Bearing: ${String.format("%.0f", bearingToNext)}° (${getCompassDirection()})
            - Progress: ${String.format("%.1f", completionPercentage)}%
            - ETA: ${getFormattedETA() ?: "unknown"}
            - Speed: ${getFormattedSpeed()}
            - Waypoints Remaining: $waypointsRemaining
        """.trimIndent()
    }
}
