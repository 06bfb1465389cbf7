package com.seldetia.ar.physics

/**
 * A physics contact event emitted by the runtime to the registered contact listener.
 */
data class PhysicsContact(
    val bodyA: String,
    val bodyB: String,
    val position: FloatArray?,
    val normal: FloatArray?,
    val impulse: Float?,
    val timestampMs: Long,
)
