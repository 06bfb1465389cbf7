/*
 * Holds one gesture event as a serializable record: gesture id, state, confidence, timing, frame
 * and source are required, while handedness and the AR, device, position, ray and landmark details
 * are optional.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats properties with defaults as optional, so decoded input may omit
 * handedness or any nullable field.
 */
@Serializable
data class GestureEventPayload(
    val gestureId: NormalizedGestureId,
    val state: GestureEventState,
    val confidence: Double,
    val handedness: GestureHandedness = GestureHandedness.UNKNOWN,
    val timestampMs: Long,
    val frameId: Long,
    val source: String,
    val arSessionState: String? = null,
    val cameraTrackingState: String? = null,
    val deviceState: GestureDeviceState? = null,
    val normalizedHandPosition: GesturePoint2D? = null,
    val worldSpaceRay: GestureRay? = null,
    val handLandmarks: List<GesturePoint3D>? = null,
    val worldLandmarks: List<GesturePoint3D>? = null,
    val gestureDisplayName: String? = null
)
