/*
 * Turns a session start result into SDK state. On success it marks the session running, starts
 * physics, resets timing, benchmark and surface-detection state, then notifies. On failure it
 * marks an error.
 */
package com.seldetia.ar

import android.util.Log
import com.seldetia.ar.models.PIKDError

internal suspend fun reportSessionStart(result: Result<Unit>, completion: ((Result<Unit>) -> Unit)?) {
    result
        .onSuccess {
            Log.d("PIKDARSDK", "AR session started successfully")

            PIKDARSDK.setSessionState(PIKDSessionState.RUNNING)
            PIKDARSDK.physicsRuntime?.start()
            PIKDARSDK.lastPhysicsTickTimestampNs = 0L
            PIKDARSDK.resetBenchmarkState()
            PIKDARSDK.resetSurfaceDetectionState(emitInitialState = true)
            PIKDARSDK.logBenchmarkMilestone("SESSION_START")

            // The delegate is told about the start before the completion runs, and only after all
            // state has been reset.
            PIKDARSDK.delegate?.didStartSession()
            completion?.invoke(Result.success(Unit))
        }
        .onFailure { error ->
            Log.e("PIKDARSDK", "AR session failed to start: ${error.message}")

            PIKDARSDK.setSessionState(PIKDSessionState.ERROR)
            // Failures that are not PIKDError collapse to ArSessionFailed.
            val mappedError = when (error) {
                is PIKDError -> error
                else -> PIKDError.ArSessionFailed
            }
            completion?.invoke(Result.failure(mappedError))
        }
}
