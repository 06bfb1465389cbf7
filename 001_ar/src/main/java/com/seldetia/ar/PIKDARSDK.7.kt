/*
 * Keeps the SDK's single shared state and exposes pose, picking and physics calls over it. The
 * state includes the session state, config, a scene graph controller, per-instance world pose
 * options and scales, an optional physics runtime, the latest AR frame and the viewport size. Pose
 * updates write copied arrays into the scene graph and record scale and options by instance id,
 * and pose reads merge those records back in. Screen rays need a nonzero viewport, a RUNNING
 * session and a tracking camera on the latest frame. Physics calls go through the runtime and turn
 * its NoOp and Failure results into PIKDError failures.
 */
package com.seldetia.ar

import android.opengl.Matrix
import android.util.Log
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.physics.NoOpReason
import com.seldetia.ar.physics.PhysicsResult
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.ui.SceneGraphController
import kotlin.math.sqrt

object PIKDARSDK {
    private var sessionState: PIKDSessionState = PIKDSessionState.NOT_INITIALIZED
    private var config: PIKDConfig? = null

    private val sceneGraphController = SceneGraphController()

    /**
     * Options recorded by instance id for later pose calls; LinkedHashMap keeps entries in
     * insertion order, and entries are only ever added or overwritten here.
     */
    private val worldPoseOptionsById: MutableMap<String, WorldPoseOptions> = LinkedHashMap()

    /**
     * Uniform scale last applied through a pose call, keyed by instance id; getInstancePose
     * prefers it over the renderable's own scaleToUnits.
     */
    private val worldPoseUniformScales: MutableMap<String, Float> = LinkedHashMap()

    private var physicsRuntime: PhysicsRuntime? = null

    /**
     * Camera source for screenToWorldRay; while null, ray requests succeed with a null ray.
     */
    private var latestFrame: Frame? = null

    /**
     * While either viewport dimension is zero or less, every screenToWorldRay call fails with
     * InvalidConfiguration.
     */
    private var viewportWidthPx: Int = 0

    private var viewportHeightPx: Int = 0

    /**
     * Update the world pose of an existing model instance.
     *
     * @param instanceId Existing instance id from asset placement.
     * @param position World position in units.
     * @param rotation Optional world rotation quaternion. The current rotation is kept when omitted.
     * @param scale Optional uniform scale, clamped to 0.01..15.
     * @param options Optional world pose options stored for the instance.
     */
    fun updateAssetWorldPose_yxL6bBk(
        instanceId: String,
        position: FloatArray,
        rotation: FloatArray? = null,
        scale: Float? = null,
        options: WorldPoseOptions? = null
    ): Result<Unit> {
        // Only model renderables can be moved here, so a missing id and a text, path or marker
        // renderable all give AnchorNotFound.
        val existing = sceneGraphController.getRenderable(instanceId)

        val model = existing as? SceneGraphController.RenderableSpec.ModelRenderableSpec
            ?: return Result.failure(PIKDError.AnchorNotFound)

        // When normalizeQuaternion yields null, the model's current rotation is kept.
        val resolvedRotation = normalizeQuaternion(rotation) ?: model.rotation

        // A given scale is clamped, so 20 becomes 15 and 0.001 becomes 0.01; with no scale the
        // model's existing scaleToUnits is reused.
        val normalizedScale = scale?.coerceIn(0.01f, 15.0f) ?: model.scaleToUnits

        // Position is copied so later changes to the caller's array do not move the stored
        // renderable.
        val updated = model.copy(
            position = position.copyOf(),
            rotation = resolvedRotation,
            scaleToUnits = normalizedScale
        )
        sceneGraphController.upsert(updated)

        // The scale map is written on every call that ends with a non-null scale, including the
        // reused existing one.
        if (normalizedScale != null) {
            worldPoseUniformScales[instanceId] = normalizedScale
        }

        // Options are replaced only when given, so a later call without options keeps the earlier
        // ones.
        if (options != null) {
            worldPoseOptionsById[instanceId] = options
        }
        return Result.success(Unit)
    }

    /**
     * Return stored world pose for an instance if present.
     *
     * @param instanceId Instance identifier.
     */
    fun getInstancePose(instanceId: String): WorldPoseSnapshot? {
        val renderable = sceneGraphController.getRenderable(instanceId) ?: return null
        // Only model and text renderables produce a snapshot; paths and markers always give null.
        return when (renderable) {
            is SceneGraphController.RenderableSpec.ModelRenderableSpec -> {
                // A scale recorded by a pose call takes priority over the renderable's own scale.
                val uniformScale = worldPoseUniformScales[instanceId] ?: renderable.scaleToUnits
                WorldPoseSnapshot(
                    renderable.position.copyOf(),
                    renderable.rotation.copyOf(),
                    uniformScale,
                    true
                )
            }
            is SceneGraphController.RenderableSpec.TextRenderableSpec -> {
                // A text instance driven by physics has no reliable renderable pose here, so null
                // is returned and the warning is logged only in debug mode.
                val isPhysicsDriven = physicsRuntime?.isPhysicsDriven(instanceId) == true
                if (isPhysicsDriven) {
                    if (config?.debugMode == true) {
                        Log.w(
                            "PIKDARSDK",
                            "[PHYSICS] getInstancePose unsupported for physics-driven text instanceId=$instanceId"
                        )
                    }
                    return null
                }
                WorldPoseSnapshot(
                    renderable.position.copyOf(),
                    renderable.rotation.copyOf(),
                    worldPoseUniformScales[instanceId] ?: renderable.scaleToUnits,
                    true
                )
            }
            is SceneGraphController.RenderableSpec.PathRenderableSpec -> null
            is SceneGraphController.RenderableSpec.MarkerRenderableSpec -> null
        }
    }

    /**
     * Build world ray from screen coordinates using latest frame camera.
     *
     * @param screenX Screen x in px.
     * @param screenY Screen y in px.
     */
    fun screenToWorldRay_gIAlu_s(screenX: Float, screenY: Float): Result<WorldRay?> {
        // Coordinates must be finite and non-negative; NaN, infinity and negative values fail
        // before any frame is read.
        if (!screenX.isFinite() || !screenY.isFinite() || screenX < 0f || screenY < 0f) {
            return Result.failure(PIKDError.InvalidConfiguration)
        }
        if (viewportWidthPx <= 0 || viewportHeightPx <= 0) {
            return Result.failure(PIKDError.InvalidConfiguration)
        }
        // The right and bottom edges are inclusive, so screenX equal to viewportWidthPx still
        // passes.
        if (screenX > viewportWidthPx.toFloat() || screenY > viewportHeightPx.toFloat()) {
            return Result.failure(PIKDError.InvalidConfiguration)
        }
        // An inactive session, a missing frame or a camera that is not tracking is not an error;
        // these succeed with a null ray.
        if (sessionState != PIKDSessionState.RUNNING) {
            return Result.success(null)
        }
        val frame = latestFrame ?: return Result.success(null)
        val camera = frame.camera
        if (camera.trackingState != TrackingState.TRACKING) {
            return Result.success(null)
        }

        val projection = FloatArray(16)
        val view = FloatArray(16)
        val viewProj = FloatArray(16)
        val invViewProj = FloatArray(16)
        // The near and far planes of 0.1 and 100 units bound the unprojected points below.
        camera.getProjectionMatrix(projection, 0, 0.1f, 100.0f)
        camera.getViewMatrix(view, 0)
        Matrix.multiplyMM(viewProj, 0, projection, 0, view, 0)
        // invertM returns false for a singular matrix, and that is reported as
        // InvalidConfiguration.
        if (!Matrix.invertM(invViewProj, 0, viewProj, 0)) {
            return Result.failure(PIKDError.InvalidConfiguration)
        }

        // Pixels map to normalized device coordinates with y flipped: with a 1080 by 1920
        // viewport, screen point (540, 0) becomes ndcX 0 and ndcY 1, the top center.
        val ndcX = (2.0f * screenX / viewportWidthPx.toFloat()) - 1.0f
        val ndcY = 1.0f - (2.0f * screenY / viewportHeightPx.toFloat())

        // NDC depth -1 is the near plane and 1 is the far plane; only a null far point fails at
        // once.
        val near = unproject(invViewProj, ndcX, ndcY, -1.0f)
        val far = unproject(invViewProj, ndcX, ndcY, 1.0f) ?: return Result.failure(PIKDError.InvalidConfiguration)

        val cameraPose = FloatArray(3)
        camera.pose.getTranslation(cameraPose, 0)

        // The origin is the camera position, not the unprojected near point; the near point is
        // used only to find the direction.
        val rayOrigin = cameraPose
        // When the near point is null, far is used in its place, so the difference is zero and the
        // length check below fails the call.
        val rayDir = (near ?: far).let { nearPoint ->
            val dx = far[0] - nearPoint[0]
            val dy = far[1] - nearPoint[1]
            val dz = far[2] - nearPoint[2]
            val length = sqrt(dx * dx + dy * dy + dz * dz)
            // Distances under 1e-6 cannot be normalized without dividing by nearly zero, so the
            // call fails.
            if (length <= 1e-6f) return Result.failure(PIKDError.InvalidConfiguration)
            floatArrayOf(dx / length, dy / length, dz / length)
        }

        return Result.success(WorldRay(rayOrigin, rayDir))
    }

    /**
     * Reset a physics body to a new pose and mirror the pose on its model renderable.
     *
     * @param instanceId Target instance.
     * @param position World position; needs at least three components.
     * @param rotation Optional rotation quaternion. Identity when omitted.
     * @param scale Optional uniform scale, clamped to 0.01..15.
     * @param clearVelocity Whether the body's velocity is cleared.
     * @param wake Whether the body is woken.
     */
    fun resetPhysicsBody_hUnOzRk(
        instanceId: String,
        position: FloatArray,
        rotation: FloatArray? = null,
        scale: Float? = null,
        clearVelocity: Boolean = true,
        wake: Boolean = true
    ): Result<Unit> {
        // A rotation that does not normalize falls back to the identity quaternion (0, 0, 0, 1),
        // unlike the world pose update, which keeps the current rotation.
        val normalizedRotation = normalizeQuaternion(rotation) ?: floatArrayOf(0f, 0f, 0f, 1f)
        if (position.size < 3) return Result.failure(PIKDError.InvalidConfiguration)

        // Without a physics runtime every physics call fails with InvalidState, after the argument
        // checks.
        val runtime = physicsRuntime ?: return Result.failure(PIKDError.InvalidState)
        val physicsResult = runtime.resetBody(instanceId, position, normalizedRotation, clearVelocity, wake)
        return when (physicsResult) {
            is PhysicsResult.Success -> {
                // The renderable is mirrored only after the physics reset succeeds, and only for
                // model renderables; other kinds keep their old pose.
                val existing = sceneGraphController.getRenderable(instanceId)
                if (existing is SceneGraphController.RenderableSpec.ModelRenderableSpec) {
                    sceneGraphController.upsert(
                        existing.copy(
                            position = position.copyOf(),
                            rotation = normalizedRotation,
                            scaleToUnits = scale?.let { it.coerceIn(0.01f, 15.0f) } ?: existing.scaleToUnits
                        )
                    )
                    // The scale map is written only when a scale was given, using the same clamp
                    // as the renderable.
                    if (scale != null) {
                        worldPoseUniformScales[instanceId] = scale.coerceIn(0.01f, 15.0f)
                    }
                }
                Result.success(Unit)
            }
            is PhysicsResult.NoOp -> {
                // InstanceNotFound becomes AnchorNotFound, matching the pose methods; every other
                // NoOp reason becomes InvalidState.
                if (physicsResult.reason == NoOpReason.InstanceNotFound) {
                    Result.failure(PIKDError.AnchorNotFound)
                } else {
                    Result.failure(PIKDError.InvalidState)
                }
            }
            is PhysicsResult.Failure -> {
                Result.failure(physicsResult.error)
            }
        }
    }

    /**
     * Set physics instantaneous velocity for an instance.
     *
     * @param instanceId Target instance.
     * @param linearVelocity Linear velocity.
     * @param angularVelocity Optional angular velocity. Zero when omitted.
     */
    fun setInstanceVelocity_0E7RQCE(
        instanceId: String,
        linearVelocity: FloatArray,
        angularVelocity: FloatArray? = null
    ): Result<Unit> {
        // Both vectors need at least three components, and a missing angular velocity becomes zero
        // before that check.
        if (linearVelocity.size < 3) return Result.failure(PIKDError.InvalidConfiguration)
        val resolvedAngular = angularVelocity ?: floatArrayOf(0f, 0f, 0f)
        if (resolvedAngular.size < 3) return Result.failure(PIKDError.InvalidConfiguration)

        val runtime = physicsRuntime ?: return Result.failure(PIKDError.InvalidState)
        val physicsResult = runtime.setVelocity(instanceId, linearVelocity, resolvedAngular)
        return when (physicsResult) {
            is PhysicsResult.Success -> Result.success(Unit)
            is PhysicsResult.NoOp -> {
                if (physicsResult.reason == NoOpReason.InstanceNotFound) {
                    Result.failure(PIKDError.AnchorNotFound)
                } else {
                    Result.failure(PIKDError.InvalidState)
                }
            }
            is PhysicsResult.Failure -> Result.failure(physicsResult.error)
        }
    }

    /**
     * Wake a sleeping physics body.
     *
     * @param instanceId Target instance.
     */
    fun wakePhysicsBody_IoAF18A(instanceId: String): Result<Unit> {
        // NoOp and Failure results map to errors the same way as in the reset and velocity calls.
        val runtime = physicsRuntime ?: return Result.failure(PIKDError.InvalidState)
        val physicsResult = runtime.wakeBody(instanceId)
        return when (physicsResult) {
            is PhysicsResult.Success -> Result.success(Unit)
            is PhysicsResult.NoOp -> {
                if (physicsResult.reason == NoOpReason.InstanceNotFound) {
                    Result.failure(PIKDError.AnchorNotFound)
                } else {
                    Result.failure(PIKDError.InvalidState)
                }
            }
            is PhysicsResult.Failure -> Result.failure(physicsResult.error)
        }
    }
}
