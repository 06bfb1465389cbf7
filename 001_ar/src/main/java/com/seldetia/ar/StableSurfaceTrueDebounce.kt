package com.seldetia.ar

import kotlinx.coroutines.delay

/**
 * Waits 250 ms after the fast signal turns true, then commits the stable state only if the signal
 * held; passes the larger of the given and last-seen tracking counts.
 */
internal suspend fun stableSurfaceTrueDebounce(horizontalTrackingCount: Int) {
    delay(PIKDARSDK.SURFACE_DETECTION_TRUE_DEBOUNCE_MS)
    // Cleared before the check so a later true signal can schedule a new debounce even when this
    // one commits nothing.
    PIKDARSDK.pendingSurfaceStableTrueJob = null
    // Only commit if the fast signal is still true and the stable state
    // hasn't already been set to true.
    if (
        PIKDARSDK.lastSurfaceDetectedState &&
        !PIKDARSDK.lastStableSurfaceDetectedState
    ) {
        PIKDARSDK.emitStableSurfaceDetectionState(
            isDetected = true,
            rawIsDetected = true,
            horizontalTrackingCount =
                maxOf(horizontalTrackingCount, PIKDARSDK.lastHorizontalTrackingCount),
            reason = "debounced_true"
        )
    }
}
