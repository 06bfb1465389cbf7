/*
 * Keeps the AR session's per-frame state in one singleton and turns ARCore frames into scene
 * updates. Physics-driven instances get their position and rotation from the physics runtime.
 * Other world-pose instances can follow an anchor, turn toward the camera, and rescale so their
 * on-screen size stays the same. Each update reads a spec from the SceneGraphController, copies it
 * with new values and upserts it. Surface and placement readiness live in paired raw and stable
 * flags with pending jobs, all of which a session reset clears.
 */
package com.seldetia.ar

import android.util.Log
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.models.BillboardMode
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.ui.SceneGraphController
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * PIKD AR SDK - Main singleton entry point
 */
object PIKDARSDK {
    
    /**
     * A null config turns off debug logging and enables all three per-frame world-pose features,
     * since each flag falls back to true.
     */
    private var config: PIKDConfig? = null
    private var delegate: PIKDARDelegate? = null
    /**
     * Placement readiness is kept as a stable value and a raw value. The reset sets both to false,
     * and the tracking-diagnostics debug log prints the stable one.
     */
    internal var lastPlacementReadyState: Boolean = false
    internal var lastRawPlacementReadyState: Boolean = false
    /**
     * Pending stabilization jobs are cancelled and set to null on reset, so a transition scheduled
     * before the reset can never land after it.
     */
    internal var pendingPlacementReadyTrueJob: Job? = null
    internal var pendingPlacementReadyFalseJob: Job? = null
    /**
     * Duplicate guard for handleTrackingFailureChanged. Null is a real value here and means no
     * failure reason.
     */
    private var lastTrackingFailureReason: String? = null
    private var lastPlacementReadyTrueAtMs: Long = 0L
    private var lastPlacementReadyFalseAtMs: Long = 0L
    private var placementGapStartedAtMs: Long = 0L
    /**
     * Last emitted tracking-diagnostics snapshot. The reset clears it, and hasSnapshot marks
     * whether any snapshot is held.
     */
    private var trackingDiagnosticsLastReason: String? = null
    private var trackingDiagnosticsLastIsLimited: Boolean = false
    private var trackingDiagnosticsLastPlacementReady: Boolean = false
    private var trackingDiagnosticsLastSurfaceDetected: Boolean = false
    private var trackingDiagnosticsHasSnapshot: Boolean = false
    /**
     * When this is false, resetSurfaceDetectionState still clears every field but emits no
     * delegate or SDK events.
     */
    private var surfaceDetectionEnabled: Boolean = true

    /**
     * Holds the renderable specs for all instances. Per-frame code reads a spec, copies it with
     * new values and upserts it, so only the changed fields move.
     */
    private val sceneGraphController = SceneGraphController()
    /**
     * Must be assigned before any frame processes an instance that has a followAnchorId. Otherwise
     * computeAnchorFollowPosition throws UninitializedPropertyAccessException.
     */
    private lateinit var geoAnchorManager: GeoAnchorManager

    // World-pose: per-instance asset id + options, used by syncPhysicsRuntime() and
    // applyWorldPosePerFrameUpdates(). Logical position lives on the SceneGraphController RenderableSpec.
    private val worldPoseInstanceAssetIds = mutableMapOf<String, String>()
    /**
     * Per-instance world-pose options. An empty map makes applyWorldPosePerFrameUpdates return at
     * once.
     */
    private val worldPoseOptionsById = mutableMapOf<String, WorldPoseOptions>()

    // Tan half of vertical FOV, used for constant-screen-size scaling.
    private var currentTanHalfVerticalFOV: Float = 0.577f

    // Tracks instances currently following an anchor we successfully resolved, so we fall back to
    // their current position (and emit worldPoseAnchorDidLose) when the anchor disappears.
    private val worldPoseFollowResolved = mutableSetOf<String>()

    // Physics runtime driving physics-driven instances, if any.
    internal var physicsRuntime: PhysicsRuntime? = null
    /**
     * Zero means no physics tick has happened yet, which makes syncPhysicsRuntime use the 16 ms
     * default.
     */
    internal var lastPhysicsTickTimestampNs: Long = 0L

    // Surface detection state (raw and stable) plus pending stabilization jobs.
    internal var lastSurfaceDetectedState: Boolean = false
    /**
     * Raw and stable surface flags, both forced to false on reset.
     */
    internal var lastStableSurfaceDetectedState: Boolean = false
    /**
     * Number of tracking horizontal planes, refreshed on every surface update.
     */
    internal var lastHorizontalTrackingCount: Int = 0
    internal var pendingSurfaceStableTrueJob: Job? = null
    internal var pendingSurfaceStableFalseJob: Job? = null

    /**
     * Frame timestamps are in nanoseconds. For example, a previous tick at 1_000_000_000 and a
     * frame at 1_033_000_000 give 33 ms. Integer division truncates, so 16.9 ms becomes 16. If the
     * timestamp does not advance, the runtime still ticks with 16 ms.
     */
    private fun syncPhysicsRuntime(frame: Frame) {
        val runtime = physicsRuntime ?: return
        val frameTs = frame.timestamp
        // Compute a non-negative deltaMs. Default to 16ms for the first physics tick
        // (no prior timestamp).
        val deltaMs = if (lastPhysicsTickTimestampNs > 0L && frameTs > lastPhysicsTickTimestampNs) {
            val dtNs = frameTs - lastPhysicsTickTimestampNs
            (dtNs / 1_000_000L).coerceAtLeast(0L)
        } else {
            16L
        }
        // The timestamp is stored even when the 16 ms fallback was used, so the next delta is
        // measured from this frame.
        lastPhysicsTickTimestampNs = frameTs
        runtime.tick(deltaMs)

        // Pull current integrated state for every physics-driven model instance and reflect it in the
        // SceneGraphController.
        for (instanceId in worldPoseInstanceAssetIds.keys) {
            val pose = runtime.getCurrentPose(instanceId) ?: continue
            val existing = sceneGraphController.getRenderable(instanceId)
                as? SceneGraphController.RenderableSpec.ModelRenderableSpec ?: continue
            val updated = existing.copy(
                position = pose.position,
                rotation = pose.rotation
            )
            sceneGraphController.upsert(updated)
        }
    }

    /**
     * Anchor follow runs first, and billboarding and screen scaling then use the resulting
     * position. This way rotation and scale match the spot the instance will be drawn at this
     * frame.
     */
    private fun applyWorldPosePerFrameUpdates(frame: Frame) {
        if (worldPoseOptionsById.isEmpty()) return

        val camPose = frame.camera.pose
        val camX = camPose.tx()
        val camY = camPose.ty()
        val camZ = camPose.tz()
        // All three flags are read once per frame rather than once per instance.
        val enableBillboard = config?.enableWorldPoseBillboard ?: true
        val enableScreenScale = config?.enableWorldPoseScreenScale ?: true
        val enableAnchorFollow = config?.enableAnchorFollowRefinement ?: true
        val tanHalfVFOV = currentTanHalfVerticalFOV

        for ((instanceId, options) in worldPoseOptionsById) {
            if (!options.requiresPerFrameUpdate) continue
            // Physics-driven instances are updated by syncPhysicsRuntime,
            // skip them here so we don't double-apply positions.
            if (physicsRuntime?.isPhysicsDriven(instanceId) == true) continue

            // Only model and text specs carry a position, so any other renderable kind is skipped.
            val existing = sceneGraphController.getRenderable(instanceId) ?: continue
            val currentPos = when (existing) {
                is SceneGraphController.RenderableSpec.ModelRenderableSpec -> existing.position
                is SceneGraphController.RenderableSpec.TextRenderableSpec -> existing.position
                else -> continue
            }

            // Anchor follow (refinement): if this instance follows an anchor, lerp toward it.
            var newPos: FloatArray? = null
            val followAnchorId = options.followAnchorId
            if (enableAnchorFollow && followAnchorId != null) {
                newPos = computeAnchorFollowPosition(
                    instanceId = instanceId,
                    currentPosition = currentPos,
                    followAnchorId = followAnchorId,
                    smoothing = options.followSmoothing
                )
            }
            // Falls back to the stored position when follow is disabled, not configured, or its
            // anchor is not tracking.
            val effectivePos = newPos ?: currentPos

            var newRot: FloatArray? = null
            if (enableBillboard) {
                val dx = camX - effectivePos[0]
                val dy = camY - effectivePos[1]
                val dz = camZ - effectivePos[2]
                // A null rotation keeps the spec's existing rotation, so NONE leaves earlier
                // orientation untouched.
                newRot = when (options.billboardMode) {
                    BillboardMode.NONE -> null
                    BillboardMode.YAW -> {
                        // Rotate around Y so the local +Z axis points to the camera.
                        // atan2(dx, dz) gives angle from +Z axis toward +X.
                        val yaw = atan2(dx, dz)
                        quaternionFromAxisAngle(0f, 1f, 0f, yaw)
                    }
                    // FULL turns the local -Z axis toward the camera, while YAW turns +Z. If the
                    // camera is almost exactly at the object, the direction is undefined and the
                    // rotation is left unchanged.
                    BillboardMode.FULL -> {
                        val lenSq = dx * dx + dy * dy + dz * dz
                        if (lenSq > 1e-8f) {
                            val invLen = 1f / sqrt(lenSq)
                            quaternionFromTo(0f, 0f, -1f, dx * invLen, dy * invLen, dz * invLen)
                        } else null
                    }
                }
            }

            var newScale: Float? = null
            if (enableScreenScale && options.constantScreenSize) {
                val distance = sqrt((camX - effectivePos[0]) * (camX - effectivePos[0]) +
                                    (camY - effectivePos[1]) * (camY - effectivePos[1]) +
                                    (camZ - effectivePos[2]) * (camZ - effectivePos[2]))
                // Height of the view frustum at this distance, times the target ratio. For
                // example, distance 2, tan 0.577 and ratio 0.1 give 2·2·0.577·0.1 ≈ 0.231, then
                // clamped to [minScale, maxScale].
                val desired = 2f * distance * tanHalfVFOV * options.targetScreenRatio
                newScale = desired.coerceIn(options.minScale, options.maxScale)
            }

            // Skips the upsert when nothing changed, which leaves the scene graph alone.
            if (newPos == null && newRot == null && newScale == null) continue

            val next = when (existing) {
                is SceneGraphController.RenderableSpec.ModelRenderableSpec -> {
                    val current = existing
                    current.copy(
                        position = newPos ?: current.position,
                        rotation = newRot ?: current.rotation,
                        scaleToUnits = newScale ?: current.scaleToUnits
                    )
                }
                is SceneGraphController.RenderableSpec.TextRenderableSpec -> {
                    val current = existing
                    current.copy(
                        position = newPos ?: current.position,
                        rotation = newRot ?: current.rotation,
                        scaleToUnits = newScale ?: current.scaleToUnits
                    )
                }
                else -> continue
            }
            sceneGraphController.upsert(next)
        }
    }

    /**
     * Returns null when the anchor is unknown or not tracking. The loss callback fires only on the
     * change from resolved to lost, because the instance is removed from worldPoseFollowResolved.
     * Example: smoothing 0.8 gives factor 0.2, so with x=0 and target 1 the new x is 0.2. Each
     * frame closes 20% of the remaining gap, so speed depends on frame rate.
     */
    private fun computeAnchorFollowPosition(
        instanceId: String,
        currentPosition: FloatArray,
        followAnchorId: String,
        smoothing: Float
    ): FloatArray? {
        val record = geoAnchorManager.getAnchor(followAnchorId)
        val targetAnchor = record?.arAnchor
        // If record is null, targetAnchor is null too, so the first check already covers a missing
        // record.
        if (targetAnchor == null || record == null || targetAnchor.trackingState != TrackingState.TRACKING) {
            // Anchor lost. If we previously followed it, fire loss callback once.
            if (worldPoseFollowResolved.contains(instanceId)) {
                worldPoseFollowResolved.remove(instanceId)
                delegate?.worldPoseAnchorDidLose(instanceId, followAnchorId)
            }
            return null
        }
        val tPose = targetAnchor.pose
        val tx = tPose.tx()
        val ty = tPose.ty()
        val tz = tPose.tz()

        // Smoothing semantics: 0 = snap, 1 = no movement. Translate to lerp factor.
        val factor = (1f - smoothing).coerceIn(0f, 1f)
        val nx = currentPosition[0] + factor * (tx - currentPosition[0])
        val ny = currentPosition[1] + factor * (ty - currentPosition[1])
        val nz = currentPosition[2] + factor * (tz - currentPosition[2])
        // Marks the instance as resolved, so a later loss triggers worldPoseAnchorDidLose once.
        worldPoseFollowResolved.add(instanceId)
        return floatArrayOf(nx, ny, nz)
    }

    /**
     * tan(vFOV/2) equals half the image height over the vertical focal length, both in pixels. For
     * example, height 480 and focalY 500 give 0.48. Bad intrinsics or any exception give the
     * default.
     */
    private fun computeTanHalfVerticalFOV(frame: Frame): Float {
        return try {
            val intrinsics = frame.camera.imageIntrinsics
            val focalY = intrinsics.focalLength[1]
            val dimY = intrinsics.imageDimensions[1].toFloat()
            if (focalY > 0f && dimY > 0f) {
                dimY / (2f * focalY)
            } else {
                0.577f  // ~tan(30deg), reasonable default
            }
        } catch (_: Throwable) {
            0.577f
        }
    }

    /**
     * Returns a quaternion as (x, y, z, w). The axis is taken as unit length and is not normalized
     * here.
     */
    private fun quaternionFromAxisAngle(ax: Float, ay: Float, az: Float, angleRadians: Float): FloatArray {
        val half = 0.5f * angleRadians
        val s = sin(half)
        return floatArrayOf(ax * s, ay * s, az * s, cos(half))
    }

    /**
     * Both vectors are taken as unit length. The general case normalizes (from × to, 1 + dot),
     * which is the half-angle rotation. Example: from (0,0,-1) to (1,0,0) gives cross (0,-1,0) and
     * w=1, so the result is (0,-0.707,0,0.707), which is 90° about -Y.
     */
    private fun quaternionFromTo(fx: Float, fy: Float, fz: Float, tx: Float, ty: Float, tz: Float): FloatArray {
        val dot = fx * tx + fy * ty + fz * tz
        // Identical vectors -> identity quaternion
        if (dot > 0.9999f) return floatArrayOf(0f, 0f, 0f, 1f)
        // Opposite vectors -> 180deg around any perpendicular axis
        if (dot < -0.9999f) {
            // Pick axis perpendicular to from
            val ax = if (abs(fx) < 0.9f) 1f else 0f
            // For from=(0,0,-1), fx is 0, so the helper axis is +X. The cross product is (0,-1,0),
            // which gives a 180° turn about -Y.
            val ay = if (abs(fx) < 0.9f) 0f else 1f
            val az = 0f
            // cross(from, axis)
            val cx = fy * az - fz * ay
            val cy = fz * ax - fx * az
            val cz = fx * ay - fy * ax
            val l = sqrt(cx * cx + cy * cy + cz * cz).coerceAtLeast(1e-6f)
            return floatArrayOf(cx / l, cy / l, cz / l, 0f)
        }
        // Standard rotation between vectors
        val cx = fy * tz - fz * ty
        val cy = fz * tx - fx * tz
        val cz = fx * ty - fy * tx
        val w = 1f + dot
        val l = sqrt(cx * cx + cy * cy + cz * cz + w * w)
        return floatArrayOf(cx / l, cy / l, cz / l, w / l)
    }

    /**
     * Every new reason forces a diagnostics emit, so its snapshot check cannot swallow a change in
     * reason alone.
     */
    internal fun handleTrackingFailureChanged(reason: String?) {
        // Avoid duplicate handling of the same reason
        if (reason == lastTrackingFailureReason) return
        lastTrackingFailureReason = reason
        if (config?.debugMode == true) {
            val trackingState = reason ?: "NONE"
            Log.d("PIKDARSDK", "[TrackingDiagnostics] reason=$trackingState placementReady=$lastPlacementReadyState stableSurface=$lastStableSurfaceDetectedState")
        }
        emitTrackingDiagnosticsIfChanged(force = true)
    }

    /**
     * The previous flags are captured before clearing, only for the debug log. Clearing happens
     * before the enabled check, so a disabled detector still starts from a clean state.
     */
    internal fun resetSurfaceDetectionState(emitInitialState: Boolean) {
        val previousRaw = lastSurfaceDetectedState
        val previousStable = lastStableSurfaceDetectedState

        // Clear tracked state and cancel pending jobs
        lastSurfaceDetectedState = false
        lastHorizontalTrackingCount = 0
        pendingSurfaceStableTrueJob?.cancel()
        pendingSurfaceStableTrueJob = null
        pendingSurfaceStableFalseJob?.cancel()
        pendingSurfaceStableFalseJob = null
        lastStableSurfaceDetectedState = false
        pendingPlacementReadyTrueJob?.cancel()
        pendingPlacementReadyTrueJob = null
        pendingPlacementReadyFalseJob?.cancel()
        pendingPlacementReadyFalseJob = null
        lastPlacementReadyState = false
        lastRawPlacementReadyState = false
        // After a reset, a null reason counts as a duplicate and is ignored, while any non-null
        // reason is reported.
        lastTrackingFailureReason = null
        lastPlacementReadyTrueAtMs = 0L
        lastPlacementReadyFalseAtMs = 0L
        placementGapStartedAtMs = 0L
        trackingDiagnosticsLastReason = null
        trackingDiagnosticsLastIsLimited = false
        trackingDiagnosticsLastPlacementReady = false
        trackingDiagnosticsLastSurfaceDetected = false
        trackingDiagnosticsHasSnapshot = false

        // If surface detection is disabled, keep internal state cleared
        // but do not emit any delegate/SDK events (no surface, no placementReady transitions).
        if (!surfaceDetectionEnabled) {
            if (config?.debugMode == true) {
                Log.d("PIKDARSDK", "[SurfaceDetection] reset suppressed — surfaceDetection.enabled=false")
            }
            return
        }

        if (config?.debugMode == true) {
            Log.d(
                "PIKDARSDK",
                "[SurfaceDetection] reset previousRaw=$previousRaw previousStable=$previousStable emitInitialState=$emitInitialState"
            )
        }

        // Emission order is raw surface callback, then stable surface, then placement readiness,
        // then forced diagnostics. Each goes out as false with the reason session_reset.
        if (emitInitialState) {
            delegate?.didUpdateSurfaceDetectionState(false)
            emitStableSurfaceDetectionState(
                isDetected = false,
                rawIsDetected = false,
                horizontalTrackingCount = 0,
                reason = "session_reset"
            )
            // Explicitly emit placementReady(false) as part of the reset.
            emitPlacementReadyState(
                isReady = false,
                rawIsReady = false,
                horizontalTrackingCount = 0,
                reason = "session_reset"
            )
            emitTrackingDiagnosticsIfChanged(force = true)
        }
    }

    /**
     * Counts planes that are tracking and face horizontally up or down. The raw delegate callback
     * fires only when the raw value flips.
     */
    private fun updateSurfaceDetectionState(session: Session) {
        // Check if there is any horizontal plane
        val planes = session.getAllTrackables(Plane::class.java)
        val horizontalPlanes = planes.filter { plane ->
            plane.trackingState == TrackingState.TRACKING && (plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING || plane.type == Plane.Type.HORIZONTAL_DOWNWARD_FACING)
        }
        val rawIsSurfaceDetected = horizontalPlanes.isNotEmpty()
        // The count is refreshed on every call, even when the raw flag is unchanged, so the
        // stability step sees current plane counts.
        lastHorizontalTrackingCount = horizontalPlanes.size

        if (rawIsSurfaceDetected != lastSurfaceDetectedState) {
            lastSurfaceDetectedState = rawIsSurfaceDetected
            if (config?.debugMode == true) {
                Log.d("PIKDARSDK", "[SurfaceDetection] raw state changed -> $rawIsSurfaceDetected (horizontalTrackingCount=$lastHorizontalTrackingCount)")
            }
            delegate?.didUpdateSurfaceDetectionState(rawIsSurfaceDetected)
            if (rawIsSurfaceDetected) {
                logBenchmarkMilestoneOnce("FIRST_RAW_PLANE")
            }
        }

        // Run stability logic on every update (not just on raw change)
        updateStableSurfaceDetectionState(
            rawIsDetected = rawIsSurfaceDetected,
            horizontalTrackingCount = lastHorizontalTrackingCount
        )
    }

}
