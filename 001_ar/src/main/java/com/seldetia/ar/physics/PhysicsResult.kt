package com.seldetia.ar.physics

import com.seldetia.ar.models.PIKDError

/**
 * Result wrapper for [PhysicsRuntime] operations.
 *
 * No-op is a distinct terminal case, not a Failure.
 */
sealed class PhysicsResult<out T> {
    /**
     * NoOp and Failure carry Nothing, so either can stand for any PhysicsResult<T> without a cast.
     */
    data class Success<T>(val value: T) : PhysicsResult<T>()
    data class NoOp(val reason: NoOpReason) : PhysicsResult<Nothing>()
    data class Failure(val error: PIKDError) : PhysicsResult<Nothing>()

    /**
     * These factories return the widened types, so callers need not name Success(Unit) or a typed
     * NoOp.
     */
    companion object {
        /** Convenience factory for void-returning success. */
        fun success(): PhysicsResult<Unit> = Success(Unit)

        /** Convenience factory for no-op. */
        fun noOp(reason: NoOpReason): PhysicsResult<Nothing> = NoOp(reason)
    }
}
