package com.seldetia.ar

import kotlinx.coroutines.delay

/**
 * Waits 900 ms before clearing the stable state, so short dropouts of the fast signal do not
 * flicker it off.
 */
internal suspend fun stableSurfaceFalseGraceTimeout() {
    // Grace window before the stable state is cleared.
    delay(PIKDARSDK.SURFACE_DETECTION_FALSE_GRACE_MS)
    // Cleared first so a new grace timeout can be scheduled whether or not this one emits.
    PIKDARSDK.pendingSurfaceStableFalseJob = null
    // Only transition false if signal is still false AND hasn't already been cleared.
    if (
        !PIKDARSDK.lastSurfaceDetectedState &&
        PIKDARSDK.lastStableSurfaceDetectedState
    ) {
        PIKDARSDK.emitStableSurfaceDetectionState(
            isDetected = false,
            rawIsDetected = false,
            horizontalTrackingCount = 0,
            reason = "grace_timeout_false"
        )
    }
}
