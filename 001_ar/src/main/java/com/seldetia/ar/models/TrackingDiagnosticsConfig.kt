package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/** Timings for tracking diagnostics; the SDK clamps both to 500..10000 ms. */
@Serializable
data class TrackingDiagnosticsConfig(
    val missingPlacementGapMs: Long = 1_800L,
    val recentMotionWindowMs: Long = 2_800L
)
