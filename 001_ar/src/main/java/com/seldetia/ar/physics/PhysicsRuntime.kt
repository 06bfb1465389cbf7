package com.seldetia.ar.physics

import android.os.Looper
import com.seldetia.ar.models.PhysicsConfig

/**
 * Platform-agnostic physics simulation contract.
 */
interface PhysicsRuntime {

    /**
     * Start the physics simulation.
     */
    fun start()

    /**
     * Stop the simulation.
     */
    fun stop()

    /**
     * Release resources allocated by the runtime.
     */
    fun destroy()

    /**
     * Advance the simulation by [deltaTimeMs] milliseconds.
     */
    fun tick(deltaTimeMs: Long)

    // ─── Body Registration ────────────────────────────────────────────────────

    /**
     * Register a physics body for an instance.
     *
     * @param instanceId  Instance ID this body tracks.
     * @param config      Physics properties for this instance.
     * @param initialPosition  Initial position.
     * @param initialRotation  Initial rotation quaternion.
     * @param aabbHalfExtents  Half-extents of the AABB for collision (x, y, z).
     */
    fun registerBody(
        instanceId: String,
        config: PhysicsConfig,
        initialPosition: FloatArray,
        initialRotation: FloatArray,
        aabbHalfExtents: FloatArray,
    ): PhysicsResult<Unit>

    /**
     * Unregister a physics body.
     */
    fun unregisterBody(instanceId: String): PhysicsResult<Unit>

    // ─── Renderer Interface ───────────────────────────────────────────────────

    /**
     * Returns true if the runtime has a physics body driving [instanceId].
     */
    fun isPhysicsDriven(instanceId: String): Boolean

    /**
     * Returns true when the physics body for [instanceId] is in a resting state.
     */
    fun isAtRest(instanceId: String): Boolean

    /**
     * Returns the current pose for the physics-driven instance [instanceId], or null.
     */
    fun getCurrentPose(instanceId: String): PhysicsPose?

    /**
     * Returns the full body state snapshot for [instanceId], or null.
     */
    fun getBodyState(instanceId: String): PhysicsBodyState?

    // ─── Throw / Force ────────────────────────────────────────────────────────

    /**
     * Reset a body's position and rotation.
     *
     * @param clearVelocity  If true, zero linear and angular velocity.
     * @param wake           If true, wake a sleeping body after reset.
     */
    fun resetBody(
        instanceId: String,
        position: FloatArray,
        rotation: FloatArray,
        clearVelocity: Boolean,
        wake: Boolean,
    ): PhysicsResult<Unit>

    /**
     * Apply a one-shot linear impulse to a body.
     *
     * @param direction  Direction vector.
     * @param magnitude  Impulse magnitude.
     */
    fun applyImpulse(
        instanceId: String,
        direction: FloatArray,
        magnitude: Float,
    ): PhysicsResult<Unit>

    /**
     * Directly set a body's velocity.
     */
    fun setVelocity(
        instanceId: String,
        linearVelocity: FloatArray,
        angularVelocity: FloatArray,
    ): PhysicsResult<Unit>

    /**
     * Wake a sleeping body.
     */
    fun wakeBody(instanceId: String): PhysicsResult<Unit>

    /**
     * Wake multiple bodies at once.
     */
    fun wakeBodies(instanceIds: List<String>): PhysicsResult<Unit>

    // ─── Contact Events ───────────────────────────────────────────────────────

    /**
     * Register a listener for physics contact events.
     *
     * Pass null to deregister.
     */
    fun setContactListener(listener: ((PhysicsContact) -> Unit)?)

    // ─── Ground Plane ─────────────────────────────────────────────────────────

    /**
     * Place a ground plane in the physics world.
     *
     * @param position  Position of the plane center.
     * @param rotation  Plane rotation quaternion.
     * @param sizeMeters  Plane size in meters.
     */
    fun placeGroundPlane(
        planeId: String,
        position: FloatArray,
        rotation: FloatArray,
        sizeMeters: FloatArray,
    ): PhysicsResult<Unit>

    /**
     * Remove a previously placed ground plane.
     */
    fun removeGroundPlane(planeId: String): PhysicsResult<Unit>

    /**
     * V1_CAMERA_POLICY is LOCKED, so callers reading it assume the camera does not move during a
     * simulation run.
     */
    companion object {
        /**
         * Camera policy for V1.
         */
        val V1_CAMERA_POLICY = CameraPolicy.LOCKED

        /**
         * Checks the caller is on the main thread when assertions are enabled.
         * Throws [IllegalStateException] otherwise.
         */
        fun assertMainThread() {
            // desiredAssertionStatus reflects whether the JVM assertion flag is on for this class;
            // when it is off the check is skipped entirely, so off-thread calls pass silently in
            // those builds.
            if (!PhysicsRuntime::class.java.desiredAssertionStatus()) return
            // Comparing loopers rather than threads: a thread with no looper gives null, which
            // never equals the main looper, so it fails too.
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "PhysicsRuntime API called off main thread: ${Thread.currentThread().name}"
            }
        }
    }
}
