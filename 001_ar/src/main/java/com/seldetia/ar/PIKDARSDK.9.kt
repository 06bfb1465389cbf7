/*
 * Acts as a single process-wide facade over an AR session. It holds the session state, the
 * placement-mode flags and per-instance bookkeeping maps, and routes placement, world-text,
 * anchor-content and animation requests to the scene graph controller and the asset, interaction
 * and navigation managers. A model reaches the scene in one of two ways: a center-screen hit test
 * through placeAssetOnSurface, or arming tap mode and then turning a tapped frame hit into a model
 * renderable spec. Spec ids are also the keys of the side maps, so removing an instance has to
 * clear each map along with the scene graph. assetManager, interactionManager and
 * navigationManager are lateinit and must be assigned before any method here reaches them.
 */
package com.seldetia.ar

import android.util.Log
import android.view.MotionEvent
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.seldetia.ar.core.ar.InteractionManager
import com.seldetia.ar.core.navigation.NavigationManager
import com.seldetia.ar.models.AnchorContentState
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.models.WorldTextStyle
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.ui.SceneGraphController

private const val TAG = "PIKDARSDK"

object PIKDARSDK {
    private var delegate: PIKDARDelegate? = null
    private var sessionState: PIKDSessionState = PIKDSessionState.NOT_INITIALIZED
    /**
     * Set together with pendingPlacementAssetId. Both are cleared after a successful placement or
     * when the armed asset turns out to be missing, and handlePlaneTap acts only when both are
     * set.
     */
    private var placementModeActive = false
    private var pendingPlacementAssetId: String? = null
    /**
     * When enabled, a tap that finds no plane polygon retries as an instant placement hit at the
     * approximate distance below, in meters.
     */
    private var enableInstantPlacementFallback = true
    private var instantPlacementApproximateDistanceMeters = 2.0f
    private val sceneGraphController = SceneGraphController()
    internal lateinit var assetManager: PIKDAssetManager
    private lateinit var interactionManager: InteractionManager
    private lateinit var navigationManager: NavigationManager
    /**
     * These maps are keyed by renderable spec id. The text, style and option entries take
     * precedence over the spec's own values when updateTextAtWorldPose merges a partial update.
     */
    private val worldTextStyles = mutableMapOf<String, WorldTextStyle>()
    private val worldTextBodies = mutableMapOf<String, String>()
    private val worldPoseOptionsById = mutableMapOf<String, WorldPoseOptions>()
    private val worldPoseUniformScales = mutableMapOf<String, Float>()
    private val worldPoseFollowResolved = mutableSetOf<String>()
    /**
     * Asset ids whose placement spec has been queued but whose rendering has not yet been
     * confirmed; entries are removed again when queueing fails.
     */
    private val pendingSurfacePlacementRenderConfirmations = mutableSetOf<String>()

    /**
     * Updates the world-space text [instanceId] (renderable spec id). Values left null keep their current ones.
     */
    fun updateTextAtWorldPose(
        instanceId: String,
        text: String? = null,
        position: FloatArray? = null,
        rotation: FloatArray? = null,
        scale: Float? = null,
        style: WorldTextStyle? = null,
        options: WorldPoseOptions? = null
    ): Result<Unit> {
        val spec = sceneGraphController.getRenderable(instanceId) as? SceneGraphController.RenderableSpec.TextRenderableSpec
            ?: return Result.failure(PIKDError.AnchorNotFound)
        // Precedence runs from the explicit argument, to the stored body, to the spec's own text.
        val newText = text ?: worldTextBodies[instanceId] ?: spec.text
        val newStyle = style ?: worldTextStyles[instanceId] ?: spec.style
        // An out-of-range scale is clamped to 0.01..15, so 20 becomes 15 and 0 becomes 0.01. A
        // null scale keeps the spec's scaleToUnits rather than the stored uniform scale.
        val newScale = scale?.coerceIn(0.01f, 15f) ?: spec.scaleToUnits
        // copyOf makes a new array, so later writes to the caller's array do not reach the stored
        // spec.
        val newPos = position?.copyOf() ?: spec.position
        // Whenever normalizeQuaternion yields null, the spec's current rotation is kept.
        val newRot = normalizeQuaternion(rotation) ?: spec.rotation
        val updated = spec.copy(
            text = newText,
            style = newStyle,
            position = newPos,
            rotation = newRot,
            scaleToUnits = newScale
        )
        // The side maps are written after the upsert, so the next partial update merges from these
        // values.
        sceneGraphController.upsert(updated)
        worldTextBodies[instanceId] = newText
        worldTextStyles[instanceId] = newStyle
        worldPoseUniformScales[instanceId] = newScale
        // Options are replaced only when given; passing null never clears stored options.
        if (options != null) {
            worldPoseOptionsById[instanceId] = options
        }
        return Result.success(Unit)
    }

    fun removeTextAtWorldPose(instanceId: String) {
        sceneGraphController.remove(instanceId)
        worldTextStyles.remove(instanceId)
        worldTextBodies.remove(instanceId)
        worldPoseOptionsById.remove(instanceId)
        worldPoseUniformScales.remove(instanceId)
        worldPoseFollowResolved.remove(instanceId)
    }

    /**
     * Enter tap-to-place mode
     */
    private fun armTapToPlace(assetId: String) {
        placementModeActive = true
        pendingPlacementAssetId = assetId
        Log.d(TAG, "[TAP-TO-PLACE] ✅ Entered placement mode - tap on any detected surface to place asset '$assetId'")
    }

    /**
     * Reads the hit pose's translation and quaternion, logs plane diagnostics and queues an
     * editable model spec under the asset id. It returns true only when the spec was queued, and
     * only then leaves placement mode.
     */
    private fun placeAssetAtHitResult(
        assetId: String,
        asset: PIKDAsset,
        hit: HitResult,
        source: String,
    ): Boolean {
        val pose = hit.hitPose
        val position = FloatArray(3)
        pose.getTranslation(position, 0)

        val rotation = FloatArray(4)
        pose.getRotationQuaternion(rotation, 0)

        val trackable = hit.trackable
        val plane = trackable as? Plane
        val planeType = plane?.type?.name ?: trackable.javaClass.simpleName
        val planeTracking = plane?.trackingState?.name ?: "UNKNOWN"
        // These values are null for non-plane trackables such as instant placement points. For
        // example, a hit at y 0.52 on a plane centered at y 0.50 logs a difference of 0.02.
        val planeCenterY = plane?.centerPose?.ty()
        val hitMinusPlaneCenterY = planeCenterY?.let { position[1] - it }
        val hitDistance = hit.distance

        Log.d(
            TAG,
            "[$source] ✅ Plane detected at position=${formatVec3(position)} distance=${formatFloat(hitDistance)}m planeType=$planeType planeTracking=$planeTracking planeCenterY=${formatFloat(planeCenterY)}m hitMinusPlaneCenterY=${formatFloat(hitMinusPlaneCenterY)}m",
        )
        logBenchmarkMilestoneOnce("FIRST_PLACEMENT")

        // Marked before the queue attempt and unmarked below if queueing fails.
        pendingSurfacePlacementRenderConfirmations.add(assetId)
        val queued = upsertModelRenderableSpec(
            specId = assetId,
            asset = asset,
            position = position,
            rotation = rotation,
            editable = true
        )
        if (queued) {
            Log.d(TAG, "[$source] ✅ Asset '$assetId' placement spec queued (awaiting render-node readiness)")
            // Placement mode is left only on success; after a failure it stays armed, so another
            // tap can retry.
            placementModeActive = false
            pendingPlacementAssetId = null
            return true
        } else {
            pendingSurfacePlacementRenderConfirmations.remove(assetId)
            Log.e(TAG, "[$source] ❌ Failed to create renderable spec")
            return false
        }
    }

    /**
     * Checks that the session is RUNNING and that the asset has a localUrl, then places at the
     * center-screen hit. Each branch below ends with exactly one completion call.
     */
    fun placeAssetOnSurface(assetId: String, completion: (Result<Unit>) -> Unit) {
        Log.d(TAG, "[AUTO-PLACE] placeAssetOnSurface called for assetId: $assetId")

        if (sessionState != PIKDSessionState.RUNNING) {
            Log.e(TAG, "[AUTO-PLACE] ❌ Session not running (state: $sessionState)")
            completion(Result.failure(PIKDError.InvalidState))
            return
        }

        val asset = assetManager.getAsset(assetId)
        if (asset == null || asset.localUrl == null) {
            Log.e(TAG, "[AUTO-PLACE] ❌ Asset not ready (asset=$asset, localUrl=${asset?.localUrl})")
            completion(Result.failure(PIKDError.AssetNotReady))
            return
        }

        Log.d(TAG, "[AUTO-PLACE] Trying center-screen hit test for asset '$assetId'")
        requestCenterHitTest { result ->
            result.onSuccess { hit ->
                Log.d(TAG, "[AUTO-PLACE] ✅ Hit test succeeded")
                logBenchmarkMilestoneOnce("FIRST_PLACEMENT")
                val position = FloatArray(3)
                val rotation = FloatArray(4)
                hit.hitPose.getTranslation(position, 0)
                hit.hitPose.getRotationQuaternion(rotation, 0)

                val queued = upsertModelRenderableSpec(
                    specId = assetId,
                    asset = asset,
                    position = position,
                    rotation = rotation,
                    editable = true
                )
                if (queued) {
                    // On this path, the confirmation entry is added only after the spec was
                    // queued.
                    pendingSurfacePlacementRenderConfirmations.add(assetId)
                    Log.d(TAG, "[AUTO-PLACE] ✅ Asset '$assetId' placement spec queued (awaiting render-node readiness)")
                    completion(Result.success(Unit))
                } else {
                    pendingSurfacePlacementRenderConfirmations.remove(assetId)
                    Log.e(TAG, "[AUTO-PLACE] ❌ Failed to create renderable spec")
                    completion(Result.failure(PIKDError.AnchorCreationFailed))
                }
            }.onFailure {
                Log.e(TAG, "[AUTO-PLACE] ❌ Hit test failed")
                completion(Result.failure(PIKDError.AnchorCreationFailed))
            }
        }
    }

    /**
     * Handle user tap while in placement mode: hit test against detected planes,
     * falling back to instant placement when enabled.
     */
    internal fun handlePlaneTap(frame: Frame, motionEvent: MotionEvent) {
        if (!placementModeActive || pendingPlacementAssetId == null) {
            Log.d(TAG, "[TAP-TO-PLACE] Not in placement mode, ignoring tap")
            return
        }

        val assetId = pendingPlacementAssetId ?: return
        val asset = assetManager.getAsset(assetId)

        // A missing or undownloaded asset disarms placement mode, whereas a tap that finds no
        // surface leaves it armed.
        if (asset == null || asset.localUrl == null) {
            Log.e(TAG, "[TAP-TO-PLACE] ❌ Asset not found or not ready")
            placementModeActive = false
            pendingPlacementAssetId = null
            return
        }

        // Perform the hit test in the context of this frame
        Log.d(TAG, "[TAP-TO-PLACE] Performing hit test at tap location (x=${motionEvent.x}, y=${motionEvent.y})")
        val hits = frame.hitTest(motionEvent)

        // Takes the first hit whose pose lies inside a detected plane's polygon; hits on other
        // trackables or beyond a plane's edges are skipped.
        val hit = hits.firstOrNull { h ->
            val trackable = h.trackable
            trackable is Plane && trackable.isPoseInPolygon(h.hitPose)
        }

        if (hit == null) {
            // With the fallback off, placement mode stays armed for the next tap.
            if (!enableInstantPlacementFallback) {
                Log.e(TAG, "[TAP-TO-PLACE] ❌ No plane detected at tap location")
                return
            }

            Log.w(
                TAG,
                "[TAP-TO-PLACE] No plane detected at tap location; trying instant placement fallback distance=${formatFloat(instantPlacementApproximateDistanceMeters)}m"
            )
            // Asks ARCore for a point along the tap ray at the configured approximate distance, 2
            // m by default.
            val instantHits = frame.hitTestInstantPlacement(
                motionEvent.x,
                motionEvent.y,
                instantPlacementApproximateDistanceMeters
            )
            val instantHit = instantHits.firstOrNull()
            if (instantHit == null) {
                Log.e(TAG, "[TAP-TO-PLACE] ❌ Instant placement point not found at tap location")
                return
            }
            placeAssetAtHitResult(assetId, asset, instantHit, "INSTANT-TAP-TO-PLACE")
            return
        }

        placeAssetAtHitResult(assetId, asset, hit, "TAP-TO-PLACE")
    }

    /**
     * An anchor with an empty asset id has no model: it is marked READY and handed to the
     * navigation manager without a delegate callback. Otherwise a non-editable spec is created
     * under the anchor id, its interaction rules are registered, and the delegate is told the
     * result in every case.
     */
    private fun attachContent(anchor: PIKDAnchor) {
        if (anchor.assetId.isEmpty()) {
            anchor.contentState = AnchorContentState.READY
            navigationManager.handleAnchorResolved(anchor)
            return
        }

        val asset = assetManager.getAsset(anchor.assetId)
        // This covers both an unknown asset and one without a localUrl. Any prior content for the
        // anchor is detached before it is marked FAILED.
        if (asset?.localUrl == null) {
            println("[PIKDARSDK] Asset '${anchor.assetId}' not ready for anchor '${anchor.name}'")
            detachContent(anchor.id)
            anchor.contentState = AnchorContentState.FAILED
            delegate?.didResolveAnchor(anchor)
            return
        }

        // The anchor's pose translation is used, or the origin when there is no arAnchor; the
        // rotation is the identity quaternion in x, y, z, w order.
        val position = anchor.arAnchor?.pose?.translation ?: floatArrayOf(0f, 0f, 0f)
        val rotation = floatArrayOf(0f, 0f, 0f, 1f)

        val success = upsertModelRenderableSpec(
            specId = anchor.id,
            asset = asset,
            position = position,
            rotation = rotation,
            editable = false,
            anchorId = anchor.id
        )

        if (!success) {
            println("[PIKDARSDK] Failed to create renderable spec for anchor '${anchor.id}'")
            anchor.contentState = AnchorContentState.FAILED
            delegate?.didResolveAnchor(anchor)
            return
        }

        // Rules are registered only after the spec exists, so a failed anchor leaves no
        // interaction registered by this call.
        anchor.interactionRules?.let {
            interactionManager.registerInteractionRule(anchor.id, it)
        }

        anchor.contentState = AnchorContentState.READY
        delegate?.didResolveAnchor(anchor)
    }

    /**
     * Undoes everything keyed by the anchor id: its renderable spec, its interactions, its
     * navigation entry and its stored scale.
     */
    private fun detachContent(anchorId: String) {
        removeRenderableSpec(anchorId)
        interactionManager.unregisterInteractions(anchorId)
        interactionManager.unregisterInteraction(anchorId)
        navigationManager.handleAnchorRemoved(anchorId)
        removeAnchorScale(anchorId)
    }

    /**
     * Checks run in a fixed order: the asset must exist, then be loaded, then contain the named
     * animation. Each check maps to its own error.
     */
    fun playAssetAnimation(assetId: String, animationName: String, loop: Boolean = false): Result<Unit> {
        Log.d(TAG, "[ANIMATION] playAssetAnimation assetId=$assetId animation=$animationName loop=$loop")
        val asset = assetManager.getAsset(assetId) ?: return Result.failure(PIKDError.AssetNotFound)
        if (!asset.isLoaded) {
            return Result.failure(PIKDError.AssetNotReady)
        }
        if (!asset.hasAnimation(animationName)) {
            return Result.failure(PIKDError.AnimationNotFound)
        }

        val applied = applyAnimationCommand(
            assetId,
            SceneGraphController.AnimationCommand.Play(animationName, loop)
        )
        Log.d(TAG, "[ANIMATION] play command applied=$applied assetId=$assetId")
        // When the scene graph does not apply the command, the result is reported as
        // AnchorNotFound.
        return if (applied) Result.success(Unit) else Result.failure(PIKDError.AnchorNotFound)
    }
}
