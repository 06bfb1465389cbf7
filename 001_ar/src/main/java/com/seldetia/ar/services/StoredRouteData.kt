/*
 * Holds a kotlinx-serializable snapshot of a navigation route: its waypoints, progress figures,
 * state text and timestamps; internal, for NavigationPersistenceManager.
 */
package com.seldetia.ar.services

import com.seldetia.ar.models.PIKDNavigationWaypoint
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and take those defaults, while the rest must be
 * present.
 */
@Serializable
internal data class StoredRouteData(
    val id: String,
    val name: String,
    val waypoints: List<PIKDNavigationWaypoint>,
    val description: String? = null,
    val totalDistance: Double,
    val completedDistance: Double = 0.0,
    val remainingDistance: Double,
    val currentWaypointIndex: Int = 0,
    val completionPercentage: Double = 0.0,
    val state: String,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val duration: Long? = null,
    val metadata: Map<String, String>? = null,
    val createdAt: Long,
    val updatedAt: Long? = null
)
