package com.seldetia.ar.models

import android.location.Location
import kotlinx.serialization.Serializable
import java.util.Date
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.PI

/**
 * Represents a waypoint within a navigation route.
 */
@Serializable
data class PIKDNavigationWaypoint(
    /** Unique identifier */
    val id: String = UUID.randomUUID().toString(),
    
    /** Waypoint name/description */
    val name: String,
    
    /** Latitude in degrees */
    val latitude: Double,
    
    /** Longitude in degrees */
    val longitude: Double,
    
    /** Altitude in meters */
    val altitude: Double = 0.0,
    
    /** Current state of the waypoint */
    var state: WaypointState = WaypointState.PENDING,
    
    /** Arrival radius in meters */
    val arrivalRadius: Double = 10.0,
    
    /** Optional AR anchor ID for this waypoint */
    var anchorId: String? = null,
    
    /** Distance from previous waypoint (calculated) */
    var distanceFromPrevious: Double? = null,
    
    /** Estimated time of arrival (calculated) */
    @Serializable(with = DateSerializer::class)
    var estimatedTimeOfArrival: Date? = null,
    
    /** Distance from user in meters (calculated) */
    var distanceFromUser: Double? = null,
    
    /** Bearing from user in degrees (calculated) */
    var bearingFromUser: Double? = null,
    
    /** Waypoint metadata */
    var metadata: Map<String, String>? = null
) {
    /** Get coordinate */
    val coordinate: Coordinate
        get() = Coordinate(latitude, longitude)
        
    /** Convert to Android Location */
    fun toLocation(): Location {
        return Location("waypoint").apply {
            this.latitude = this@PIKDNavigationWaypoint.latitude
            this.longitude = this@PIKDNavigationWaypoint.longitude
            this.altitude = this@PIKDNavigationWaypoint.altitude
            // The time is set to now on every call, so two Locations built from the same waypoint
            // can differ in time.
            this.time = System.currentTimeMillis()
        }
    }
    
    /** Check if user is within arrival radius */
    fun isWithinArrivalRadius(location: Location): Boolean {
        val distance = location.distanceTo(toLocation())
        // The boundary counts as arrived: a distance exactly equal to arrivalRadius returns true.
        return distance <= arrivalRadius
    }
    
    /** Calculate distance from a location */
    fun distanceTo(location: Location): Double {
        return toLocation().distanceTo(location).toDouble()
    }
    
    /** Calculate bearing from this waypoint to a location, in degrees 0..360 */
    fun bearingTo(location: Location): Double {
        val lat1 = Math.toRadians(latitude)
        val lon1 = Math.toRadians(longitude)
        val lat2 = Math.toRadians(location.latitude)
        val lon2 = Math.toRadians(location.longitude)
        
        val dLon = lon2 - lon1
        // Initial great-circle bearing: y and x are the east and north components of the direction
        // toward the target at the start point.
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        val bearing = atan2(y, x)
        
        // atan2 returns -180..180 degrees; adding 360 then taking % 360 maps it to 0..360, e.g.
        // -90 becomes 270 and 45 stays 45.
        return (Math.toDegrees(bearing) + 360) % 360
    }

    /** Waypoints are identified by their id alone */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PIKDNavigationWaypoint) return false
        return id == other.id
    }

    /**
     * Must hash id alone to stay consistent with equals; hashing the mutable state or distance
     * fields would lose entries in hash sets after they change.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}

// MARK: - Helper Extensions
private fun Double.toRadians(): Double = this * PI / 180.0
/**
 * Inverse of toRadians; both are private to this file.
 */
private fun Double.toDegrees(): Double = this * 180.0 / PI
