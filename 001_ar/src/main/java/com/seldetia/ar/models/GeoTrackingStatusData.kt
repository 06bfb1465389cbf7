package com.seldetia.ar.models

/** A snapshot of geo (Earth) tracking as reported to the SDK and its delegate. */
data class GeoTrackingStatusData(
    val state: String,
    val accuracy: String,
    val reason: String?,
    val horizontalAccuracyMeters: Double?,
    val headingAccuracyDegrees: Double?,
    val updatedAtEpochMs: Long,
    val normalizedAccuracy: Float,
    val tier: GeoTrackingTier
)
