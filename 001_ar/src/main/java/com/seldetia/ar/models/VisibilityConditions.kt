/*
 * Holds optional visibility rules, with dates encoded through DateSerializer. isVisible checks
 * only the start and end times against a given moment, defaulting to now; a null bound leaves that
 * side open.
 */
package com.seldetia.ar.models

import java.util.Date

import kotlinx.serialization.Serializable

@Serializable
data class VisibilityConditions(
    @Serializable(with = DateSerializer::class)
    val startTime: Date? = null,
    @Serializable(with = DateSerializer::class)
    val endTime: Date? = null,
    val requiresOwnership: String? = null,
    val geofenceRadius: Double? = null,
    val minLevel: Int? = null
) {
    fun isVisible(currentTime: Date = Date()): Boolean {
        // Both bounds are strict, so a currentTime exactly equal to startTime or endTime still
        // counts as visible.
        if (startTime != null && currentTime.before(startTime)) return false
        if (endTime != null && currentTime.after(endTime)) return false
        return true
    }
}
