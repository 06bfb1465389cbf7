/*
 * After the debounce delay, this publishes ready only if the raw signal is still true and the
 * published state is still false.
 */
package com.seldetia.ar

import kotlinx.coroutines.delay

internal suspend fun debouncedPlacementTrue() {
    delay(PIKDARSDK.PLACEMENT_READY_TRUE_DEBOUNCE_MS)
    // Cleared before the check, so the field no longer refers to this finished job.
    PIKDARSDK.pendingPlacementReadyTrueJob = null
    // Re-evaluate against current raw signal before committing.
    if (PIKDARSDK.lastRawPlacementReadyState && !PIKDARSDK.lastPlacementReadyState) {
        PIKDARSDK.emitPlacementReadyState(
            isReady = true,
            rawIsReady = true,
            horizontalTrackingCount = PIKDARSDK.lastHorizontalTrackingCount,
            reason = "debounced_true"
        )
    }
}
