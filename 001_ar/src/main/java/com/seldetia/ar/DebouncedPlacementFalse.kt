/*
 * After the grace delay, this publishes not-ready only if the raw signal is still false and the
 * published state is still true.
 */
package com.seldetia.ar

import kotlinx.coroutines.delay

internal suspend fun debouncedPlacementFalse() {
    delay(PIKDARSDK.PLACEMENT_READY_FALSE_GRACE_MS)
    // Cleared before the check, so the field no longer refers to this finished job.
    PIKDARSDK.pendingPlacementReadyFalseJob = null
    // Re-evaluate against current raw signal before committing.
    if (!PIKDARSDK.lastRawPlacementReadyState && PIKDARSDK.lastPlacementReadyState) {
        PIKDARSDK.emitPlacementReadyState(
            isReady = false,
            rawIsReady = false,
            horizontalTrackingCount = PIKDARSDK.lastHorizontalTrackingCount,
            reason = "grace_timeout_false"
        )
    }
}
