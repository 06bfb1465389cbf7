/*
 * Serializable prompt strings with English defaults for tracking and placement; animationKey
 * defaults to null.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class CoachingOverlayPrompts(
    val tracking: String = "Move device to start tracking",
    val placementReady: String = "Tap to place object",
    val animationKey: String? = null
)
