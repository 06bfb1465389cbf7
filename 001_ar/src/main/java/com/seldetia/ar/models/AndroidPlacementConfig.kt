/*
 * Holds serializable placement settings: the instant placement fallback is on by default, with an
 * approximate distance of two meters.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class AndroidPlacementConfig(
    val enableInstantPlacementFallback: Boolean = true,
    val instantPlacementApproximateDistanceMeters: Float = 2.0f
)
