package com.seldetia.ar.models

import java.util.Date
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Represents a complete AR navigation path with waypoints and tracking.
 */
@Serializable
data class PIKDNavigationPath(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    var waypoints: List<PIKDNavigationWaypoint>,
    var currentWaypointIndex: Int = 0,
    var state: NavigationState = NavigationState.IDLE,
    val totalDistance: Double,
    var completedDistance: Double = 0.0,
    @Serializable(with = DateSerializer::class)
    val createdAt: Date = Date(),
    @Serializable(with = DateSerializer::class)
    var startedAt: Date? = null,
    @Serializable(with = DateSerializer::class)
    var completedAt: Date? = null,
    var description: String? = null,
    var metadata: Map<String, String>? = null
) {
    companion object {
        /**
         * Create a navigation path from waypoints
         */
        fun create(
            id: String = UUID.randomUUID().toString(),
            name: String,
            waypoints: List<PIKDNavigationWaypoint>,
            description: String? = null,
            metadata: Map<String, String>? = null
        ): PIKDNavigationPath {
            // The total is worked out from the waypoints as given, so it sums the same legs that
            // updateWaypointDistances records.
            val totalDistance = calculateTotalDistance(waypoints)
            val updatedWaypoints = updateWaypointDistances(waypoints)

            return PIKDNavigationPath(
                id = id,
                name = name,
                waypoints = updatedWaypoints,
                totalDistance = totalDistance,
                description = description,
                metadata = metadata
            )
        }

        /**
         * Calculate total distance of path from waypoints
         */
        private fun calculateTotalDistance(waypoints: List<PIKDNavigationWaypoint>): Double {
            // Fewer than two waypoints have no legs, so the total is 0.
            if (waypoints.size < 2) return 0.0

            var total = 0.0
            // Sums the straight-line leg lengths between neighbours in list order, in whatever
            // unit distanceTo returns. Example: legs of 10 m and 15 m give 25 m.
            for (i in 0 until waypoints.size - 1) {
                val current = waypoints[i].toLocation()
                val next = waypoints[i + 1].toLocation()
                total += current.distanceTo(next)
            }
            return total
        }

        /**
         * Update distances for all waypoints in the path
         */
        private fun updateWaypointDistances(waypoints: List<PIKDNavigationWaypoint>): List<PIKDNavigationWaypoint> {
            // With fewer than two waypoints the list is returned as is, so a lone waypoint keeps
            // any earlier distanceFromPrevious.
            if (waypoints.size < 2) return waypoints

            // Each waypoint is copied, so setting distanceFromPrevious below leaves the caller's
            // waypoint objects, and any path sharing them, unchanged.
            val updated = waypoints.map { it.copy() }.toMutableList()

            // First waypoint has no distance from previous
            updated[0].distanceFromPrevious = null

            // Calculate distances for other waypoints
            for (i in 1 until updated.size) {
                val previous = updated[i - 1].toLocation()
                val current = updated[i].toLocation()
                updated[i].distanceFromPrevious = previous.distanceTo(current).toDouble()
            }

            return updated
        }
    }

    // ===== COMPUTED PROPERTIES =====

    /**
     * Current target waypoint
     */
    val currentWaypoint: PIKDNavigationWaypoint?
        get() = waypoints.getOrNull(currentWaypointIndex)

    /**
     * Next waypoint after current
     */
    val nextWaypoint: PIKDNavigationWaypoint?
        get() = waypoints.getOrNull(currentWaypointIndex + 1)

    /**
     * Previous waypoint before current
     */
    val previousWaypoint: PIKDNavigationWaypoint?
        get() = if (currentWaypointIndex > 0) waypoints.getOrNull(currentWaypointIndex - 1) else null

    /**
     * Navigation completion percentage (0.0-100.0)
     */
    val completionPercentage: Double
        get() = if (totalDistance > 0.0) {
            (completedDistance / totalDistance) * 100
        } else {
            // An empty or one-point path has zero total, which would otherwise divide by zero.
            // Completion reads 0 instead.
            0.0
        }

    /**
     * Duration of navigation in milliseconds
     */
    val duration: Long?
        get() {
            val start = startedAt ?: return null
            // While still running, duration counts up to the current time, so it changes on each
            // read.
            val end = completedAt ?: Date()
            return end.time - start.time
        }

    /**
     * Total number of waypoints
     */
    val waypointCount: Int
        get() = waypoints.size

    /**
     * Number of waypoints reached
     */
    val waypointsReached: Int
        get() = waypoints.count { it.state == WaypointState.REACHED || it.state == WaypointState.PASSED }

    /**
     * Remaining distance to destination
     */
    val remainingDistance: Double
        get() = maxOf(0.0, totalDistance - completedDistance)

    /**
     * Check if path is valid (has at least two waypoints and valid coordinates)
     */
    val isValid: Boolean
        get() = waypoints.size >= 2 && waypoints.all { it.coordinate.isValid }

    // ===== NAVIGATION METHODS =====

    /**
     * Add a waypoint to the path
     * @param waypoint Waypoint to add
     * @param index Optional index to insert at (defaults to end)
     * @return Updated path with recalculated distances
     */
    fun addWaypoint(waypoint: PIKDNavigationWaypoint, index: Int? = null): PIKDNavigationPath {
        val updated = waypoints.toMutableList()

        if (index != null) {
            // An index outside 0..size makes add throw IndexOutOfBoundsException.
            updated.add(index, waypoint)
        } else {
            updated.add(waypoint)
        }

        // The new waypoint count goes through copy, so id, state and progress carry over. A
        // waypoint inserted before the current one, or at its place once navigation has begun,
        // shifts the current index up by one so the target stays the same waypoint.
        val shiftsCurrent = index != null && (index < currentWaypointIndex ||
            (index == currentWaypointIndex && state != NavigationState.IDLE))
        return copy(
            waypoints = updateWaypointDistances(updated),
            currentWaypointIndex = if (shiftsCurrent) currentWaypointIndex + 1 else currentWaypointIndex,
            totalDistance = calculateTotalDistance(updated)
        )
    }

    /**
     * Remove a waypoint from the path
     * @param waypointId ID of waypoint to remove
     * @return Updated path or null if waypoint not found
     */
    fun removeWaypoint(waypointId: String): PIKDNavigationPath? {
        val index = waypoints.indexOfFirst { it.id == waypointId }
        // Returns null when no waypoint has the id; the path itself is unchanged, since edits are
        // made on a copy.
        if (index == -1) return null

        val updated = waypoints.toMutableList()
        updated.removeAt(index)

        // Adjust current waypoint index if needed
        val newCurrentIndex = if (currentWaypointIndex >= updated.size) {
            // After removing, an index past the end is clamped to the new last waypoint. An
            // emptied path gets 0, and currentWaypoint then returns null.
            maxOf(0, updated.size - 1)
        } else if (index < currentWaypointIndex) {
            // A waypoint removed before the current one shifts the current target down by one.
            currentWaypointIndex - 1
        } else {
            currentWaypointIndex
        }

        return copy(
            waypoints = updateWaypointDistances(updated),
            currentWaypointIndex = newCurrentIndex,
            totalDistance = calculateTotalDistance(updated)
        )
    }

    /**
     * Advance to the next waypoint
     * @return Updated path or null if already at the end
     */
    fun advanceToNextWaypoint(): PIKDNavigationPath? {
        // Returns null on the last waypoint and on an empty list, where size - 1 is -1.
        if (currentWaypointIndex >= waypoints.size - 1) return null

        val updated = waypoints.toMutableList()

        // Mark current waypoint as passed
        updated[currentWaypointIndex] = updated[currentWaypointIndex].copy(state = WaypointState.PASSED)

        // Advance to next waypoint
        val newIndex = currentWaypointIndex + 1
        // Progress grows by the leg ending at the new waypoint, which is the one carrying its
        // distance. Example: legs of 40 m and 60 m give 40 after the first advance and 100 after
        // the second.
        val additionalDistance = updated[newIndex].distanceFromPrevious ?: 0.0

        // Mark new current as active
        updated[newIndex] = updated[newIndex].copy(state = WaypointState.ACTIVE)

        return copy(
            waypoints = updated,
            currentWaypointIndex = newIndex,
            completedDistance = completedDistance + additionalDistance
        )
    }

    /**
     * Reset path to initial state
     * @return Reset path
     */
    fun reset(): PIKDNavigationPath {
        // Every waypoint goes back to PENDING, including the first, which advanceToNextWaypoint
        // never sets to ACTIVE on its own.
        val resetWaypoints = waypoints.map { waypoint ->
            waypoint.copy(state = WaypointState.PENDING)
        }

        return copy(
            waypoints = resetWaypoints,
            currentWaypointIndex = 0,
            state = NavigationState.IDLE,
            completedDistance = 0.0,
            startedAt = null,
            completedAt = null
        )
    }

    // ===== DEBUG =====

    override fun toString(): String {
        return """
            NavigationPath: $name
            - ID: $id
            - Waypoints: $waypointCount
            - Total Distance: ${String.format("%.1f", totalDistance)}m
            - State: ${state.name.lowercase()}
            - Progress: ${String.format("%.1f", completionPercentage)}%
        """.trimIndent()
    }

    /**
     * Equality and hash use only id, so two paths with the same id but different waypoints, state
     * or progress compare equal and collide in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PIKDNavigationPath) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
