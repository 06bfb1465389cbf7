package com.seldetia.ar.physics

/**
 * Full rigid body state snapshot. Returned by [PhysicsRuntime.getBodyState].
 * Unlike [PhysicsPose], this includes velocity and sleep state.
 */
data class PhysicsBodyState(
    val instanceId: String,

    val position: FloatArray,

    val rotation: FloatArray,

    val linearVelocity: FloatArray,

    val angularVelocity: FloatArray,

    /** True if the body has gone to sleep. */
    val isSleeping: Boolean,

    /** True if the body is tracked in the world. */
    val isTracked: Boolean,
)
