package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/** Hand-gesture detection settings; detection is off unless enabled. */
@Serializable
data class GestureDetectionConfig(
    val enabled: Boolean = false,
    val runningMode: GestureRunningMode? = null,
    val gestures: List<NormalizedGestureId> = NormalizedGestureId.entries - NormalizedGestureId.NONE,
    val minConfidence: Double = 0.5,
    val maximumHandCount: Int = 2,
    val minHandDetectionConfidence: Double = 0.5,
    val minHandPresenceConfidence: Double = 0.5,
    val minTrackingConfidence: Double = 0.5,
    val cannedGesturesClassifierOptions: GestureClassifierOptions? = null,
    val customGesturesClassifierOptions: GestureClassifierOptions? = null,
    val baseFrameSkip: Int = 0,
    val warmFrameSkip: Int = 1,
    val hotFrameSkip: Int = 2,
    val cooldownMs: Long = 500L
)
