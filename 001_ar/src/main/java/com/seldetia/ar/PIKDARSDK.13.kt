/*
 * Groups plain holder types under one outer class, which itself has no state or behavior, so
 * callers refer to them as PIKDARSDK members.
 */
package com.seldetia.ar

// Nested value types of the SDK: asset bounds, auto-scale settings, physics body and
// world pose snapshots, a world ray, and the listener for session state changes.
class PIKDARSDK {

    /**
     * Single callback that receives each new PIKDSessionState value.
     */
    interface SessionStateListener {
        fun onSessionStateChanged(newState: PIKDSessionState)
    }

    data class AutoScaleSettings(
        val enabled: Boolean,
        val targetScaleMeters: Float,
        val debugMode: Boolean
    )

    /**
     * Rotation and scale may be null, while position is always present.
     */
    data class WorldPoseSnapshot(
        val position: FloatArray,
        val rotation: FloatArray?,
        val scale: Float?,
        val isTracked: Boolean
    )

    /**
     * Generated equals and hashCode compare FloatArray fields by reference, not contents, so two
     * snapshots holding equal numbers can differ.
     */
    data class PhysicsBodySnapshot(
        val instanceId: String,
        val position: FloatArray,
        val rotation: FloatArray,
        val linearVelocity: FloatArray,
        val angularVelocity: FloatArray,
        val isSleeping: Boolean,
        val isTracked: Boolean
    )

    data class WorldRay(
        val origin: FloatArray,
        val direction: FloatArray
    )

    data class AssetBoundsSnapshot(
        val localSize: FloatArray,
        val localCenter: FloatArray,
        val worldSize: FloatArray,
        val worldCenter: FloatArray,
        val appliedScale: FloatArray
    )
}
