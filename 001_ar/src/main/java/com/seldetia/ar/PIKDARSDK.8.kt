/*
 * Acts as the single app-facing entry point for AR placement and physics, holding one session's
 * config and state for the whole process. Each public call first checks the session state and
 * config flags. It then hands rendering to a SceneGraphController and physics to an optional
 * PhysicsRuntime, turning PhysicsResult outcomes into Kotlin Result values. Per-instance data
 * lives in maps keyed by instance id, which sit beside the scene graph and must be kept in step
 * with it. Physics calls need the session to be RUNNING, but wakePhysicsBodies skips that check.
 */
package com.seldetia.ar

import android.util.Log
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.models.WorldTextStyle
import com.seldetia.ar.physics.NoOpReason
import com.seldetia.ar.physics.PhysicsResult
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.ui.SceneGraphController

object PIKDARSDK {
    private const val TAG = "PIKDARSDK"

    /**
     * Stays null until a config is supplied; the `?: true` checks treat a missing config as having
     * features enabled, while `== true` debug checks treat it as not debugging.
     */
    private var config: PIKDConfig? = null

    /**
     * Only RUNNING lets the placement and physics calls below proceed; any other state makes them
     * return InvalidState.
     */
    private var sessionState: PIKDSessionState = PIKDSessionState.NOT_INITIALIZED

    private val sceneGraphController = SceneGraphController()

    /**
     * Each map and the set below are keyed by the caller's instanceId, the same id passed to
     * sceneGraphController and physicsRuntime.
     */
    private val worldPoseInstanceAssetIds = mutableMapOf<String, String>()
    private val worldTextStyles = mutableMapOf<String, WorldTextStyle>()
    private val worldTextBodies = mutableMapOf<String, String>()
    private val worldPoseOptionsById = mutableMapOf<String, WorldPoseOptions>()
    private val worldPoseUniformScales = mutableMapOf<String, Float>()
    private val worldPoseFollowResolved = mutableSetOf<String>()

    /**
     * When null, wakePhysicsBodies fails with InvalidState, while the other physics calls succeed
     * as silent no-ops.
     */
    internal var physicsRuntime: PhysicsRuntime? = null

    /**
     * Checks neither session state nor enablePhysics; a NoOp with reason InstanceNotFound becomes
     * AnchorNotFound, and any other NoOp reason becomes InvalidState.
     */
    fun wakePhysicsBodies(instanceIds: List<String>): Result<Unit> {
        val runtime = physicsRuntime ?: return Result.failure(PIKDError.InvalidState)
        return when (val result = runtime.wakeBodies(instanceIds)) {
            is PhysicsResult.Success -> Result.success(Unit)
            is PhysicsResult.NoOp -> {
                if (result.reason == NoOpReason.InstanceNotFound) {
                    Result.failure(PIKDError.AnchorNotFound)
                } else {
                    Result.failure(PIKDError.InvalidState)
                }
            }

            is PhysicsResult.Failure -> Result.failure(result.error)
        }
    }

    /**
     * Returns null when there is no runtime or the runtime has no state for the id; otherwise it
     * copies every field into the public PhysicsBodySnapshot type.
     */
    fun getPhysicsBodyState(instanceId: String): PhysicsBodySnapshot? {
        val state = physicsRuntime?.getBodyState(instanceId) ?: return null
        return PhysicsBodySnapshot(
            instanceId = state.instanceId,
            position = state.position,
            rotation = state.rotation,
            linearVelocity = state.linearVelocity,
            angularVelocity = state.angularVelocity,
            isSleeping = state.isSleeping,
            isTracked = state.isTracked,
        )
    }

    /**
     * Only model renderables have bounds, so a text instance or an unknown id yields null; bounds
     * are then looked up by the renderable's own id rather than the instanceId.
     */
    fun getAssetBounds(instanceId: String): AssetBoundsSnapshot? {
        val renderable = sceneGraphController.getRenderable(instanceId) as? SceneGraphController.RenderableSpec.ModelRenderableSpec
            ?: return null
        val bounds = sceneGraphController.getAssetBounds(renderable.id) ?: return null
        return AssetBoundsSnapshot(
            localSize = bounds.localSize,
            localCenter = bounds.localCenter,
            worldSize = bounds.worldSize,
            worldCenter = bounds.worldCenter,
            appliedScale = bounds.appliedScale,
        )
    }

    /**
     * Needs no RUNNING session; the physics body is unregistered first, then the scene node and
     * the per-instance entries listed here are dropped.
     */
    fun removeAssetAtWorldPose(instanceId: String) {
        physicsRuntime?.unregisterBody(instanceId)
        sceneGraphController.remove(instanceId)
        worldPoseInstanceAssetIds.remove(instanceId)
        worldPoseOptionsById.remove(instanceId)
        worldPoseUniformScales.remove(instanceId)
        worldPoseFollowResolved.remove(instanceId)
    }

    fun applyImpulse(instanceId: String, direction: FloatArray, magnitude: Float): Result<Unit> {
        // The order of checks matters: with physics disabled, even a too-short direction returns
        // success, because the size check below is never reached.
        if (sessionState != PIKDSessionState.RUNNING) return Result.failure(PIKDError.InvalidState)
        if (!(config?.enablePhysics ?: true)) {
            if (config?.debugMode == true) {
                Log.w(TAG, "[PHYSICS] applyImpulse no-op (enablePhysics=false) instanceId=$instanceId")
            }
            return Result.success(Unit)
        }
        // Only the first three components are used, and any extras are ignored; for example, a
        // 2-element direction with physics enabled gives InvalidConfiguration.
        if (direction.size < 3) return Result.failure(PIKDError.InvalidConfiguration)
        val runtime = physicsRuntime
        if (runtime == null) {
            if (config?.debugMode == true) {
                Log.w(TAG, "[PHYSICS] applyImpulse no-op (physics runtime unavailable) instanceId=$instanceId")
            }
            return Result.success(Unit)
        }
        // The direction is copied into a new 3-element array, and a negative magnitude is clamped
        // to zero, so -2.5 is applied as 0.
        return when (
            val result = runtime.applyImpulse(
                instanceId = instanceId,
                direction = floatArrayOf(direction[0], direction[1], direction[2]),
                magnitude = magnitude.coerceAtLeast(0f),
            )
        ) {
            is PhysicsResult.Success -> Result.success(Unit)
            is PhysicsResult.NoOp -> {
                if (config?.debugMode == true) {
                    Log.w(TAG, "[PHYSICS] applyImpulse no-op reason=${result.reason} instanceId=$instanceId")
                }
                Result.success(Unit)
            }

            is PhysicsResult.Failure -> Result.failure(result.error)
        }
    }

    fun placeGroundPlane(
        planeId: String,
        position: FloatArray,
        rotation: FloatArray? = null,
        sizeMeters: FloatArray,
    ): Result<Unit> {
        // Follows the same gate order as applyImpulse: session, enablePhysics flag, argument
        // sizes, then runtime presence.
        if (sessionState != PIKDSessionState.RUNNING) return Result.failure(PIKDError.InvalidState)
        if (!(config?.enablePhysics ?: true)) {
            if (config?.debugMode == true) {
                Log.w(TAG, "[PHYSICS] placeGroundPlane no-op (enablePhysics=false) planeId=$planeId")
            }
            return Result.success(Unit)
        }
        // position needs at least 3 values and sizeMeters at least 2; only those leading values
        // are passed on.
        if (position.size < 3 || sizeMeters.size < 2) return Result.failure(PIKDError.InvalidConfiguration)
        val runtime = physicsRuntime
        if (runtime == null) {
            if (config?.debugMode == true) {
                Log.w(TAG, "[PHYSICS] placeGroundPlane no-op (physics runtime unavailable) planeId=$planeId")
            }
            return Result.success(Unit)
        }
        // Falls back to the identity rotation when none (or an invalid one) is given.
        val rot = normalizeQuaternion(rotation) ?: floatArrayOf(0f, 0f, 0f, 1f)
        return when (
            val result = runtime.placeGroundPlane(
                planeId = planeId,
                position = floatArrayOf(position[0], position[1], position[2]),
                rotation = rot,
                sizeMeters = floatArrayOf(sizeMeters[0], sizeMeters[1]),
            )
        ) {
            is PhysicsResult.Success -> Result.success(Unit)
            is PhysicsResult.NoOp -> {
                if (config?.debugMode == true) {
                    Log.w(TAG, "[PHYSICS] placeGroundPlane no-op reason=${result.reason} planeId=$planeId")
                }
                Result.success(Unit)
            }

            is PhysicsResult.Failure -> Result.failure(result.error)
        }
    }

    /**
     * Takes no geometry, so there is no argument check; an unknown planeId reaches the runtime and
     * any NoOp it returns is reported as success.
     */
    fun removeGroundPlane(planeId: String): Result<Unit> {
        if (sessionState != PIKDSessionState.RUNNING) return Result.failure(PIKDError.InvalidState)
        if (!(config?.enablePhysics ?: true)) {
            if (config?.debugMode == true) {
                Log.w(TAG, "[PHYSICS] removeGroundPlane no-op (enablePhysics=false) planeId=$planeId")
            }
            return Result.success(Unit)
        }
        val runtime = physicsRuntime
        if (runtime == null) {
            if (config?.debugMode == true) {
                Log.w(TAG, "[PHYSICS] removeGroundPlane no-op (physics runtime unavailable) planeId=$planeId")
            }
            return Result.success(Unit)
        }
        return when (val result = runtime.removeGroundPlane(planeId)) {
            is PhysicsResult.Success -> Result.success(Unit)
            is PhysicsResult.NoOp -> {
                if (config?.debugMode == true) {
                    Log.w(TAG, "[PHYSICS] removeGroundPlane no-op reason=${result.reason} planeId=$planeId")
                }
                Result.success(Unit)
            }

            is PhysicsResult.Failure -> Result.failure(result.error)
        }
    }

    fun placeTextAtWorldPose(
        instanceId: String,
        text: String,
        position: FloatArray,
        rotation: FloatArray? = null,
        scale: Float? = null,
        style: WorldTextStyle? = null,
        options: WorldPoseOptions? = null,
    ): Result<Unit> {
        if (sessionState != PIKDSessionState.RUNNING) return Result.failure(PIKDError.InvalidState)
        // Unlike the physics calls, a disabled feature here is a failure rather than a silent
        // success.
        if (!(config?.enableWorldTextPrimitive ?: true)) return Result.failure(PIKDError.InvalidState)
        val resolvedStyle = style ?: WorldTextStyle.DEFAULT
        // With no scale given, 1.0 is used; values are clamped into [0.01, 15], so 20 becomes 15
        // and 0 becomes 0.01.
        val resolvedScale = (scale ?: 1.0f).coerceIn(0.01f, 15.0f)
        // Falls back to the identity rotation when none (or an invalid one) is given.
        val rot = normalizeQuaternion(rotation) ?: floatArrayOf(0f, 0f, 0f, 1f)
        // Upserting replaces any existing renderable with this instanceId, so calling again with
        // the same id updates the text in place.
        sceneGraphController.upsert(
            SceneGraphController.RenderableSpec.TextRenderableSpec(
                instanceId = instanceId,
                text = text,
                style = resolvedStyle,
                worldPosition = position.copyOf(),
                rotation = rot,
                scale = resolvedScale,
            ),
        )
        // The side maps are written only after the upsert, recording the resolved style and
        // clamped scale rather than the raw arguments.
        worldTextBodies[instanceId] = text
        worldTextStyles[instanceId] = resolvedStyle
        worldPoseUniformScales[instanceId] = resolvedScale
        // Passing null options clears options stored by an earlier placement of the same id, so
        // they do not carry over.
        if (options != null) {
            worldPoseOptionsById[instanceId] = options
        } else {
            worldPoseOptionsById.remove(instanceId)
        }
        return Result.success(Unit)
    }

}
