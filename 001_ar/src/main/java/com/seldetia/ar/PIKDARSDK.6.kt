/*
 * Holds the process-wide AR state and turns public calls into work for the asset manager, the
 * scene graph and the optional physics runtime. Assets are loaded by id through the asset manager
 * and reported back through the optional delegate and a completion callback. Per-asset overrides
 * (physics, scale, editability) are keyed by asset id, while world-pose placements keep their own
 * maps keyed by instance id. Both clearing methods reset these maps and rebuild the physics
 * runtime, restarting it only while the session is RUNNING. Most methods expect config, appContext
 * and assetManager to be set first.
 */
package com.seldetia.ar

import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Process
import android.util.Log
import com.seldetia.ar.models.CoachingOverlayPrompts
import com.seldetia.ar.models.ColliderShape
import com.seldetia.ar.models.GestureErrorPayload
import com.seldetia.ar.models.GestureEventPayload
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PhysicsConfig
import com.seldetia.ar.models.PhysicsType
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.models.WorldTextStyle
import com.seldetia.ar.physics.PhysicsResult
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.ui.SceneGraphController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One shared instance, so every map and flag below is shared by all callers for the life of the
 * process.
 */
public object PIKDARSDK {

    /**
     * Stays null until configured; callers handle that differently: setMockLocation throws, the
     * prompts getter falls back to defaults, and physics checks compare against true or default to
     * true.
     */
    private var config: PIKDConfig? = null

    /**
     * Every delegate call uses a safe call, so events are dropped silently while no delegate is
     * set.
     */
    private var delegate: PIKDARDelegate? = null

    // MARK: - Public Properties

    public var sessionState: PIKDSessionState = PIKDSessionState.NOT_INITIALIZED
        /**
         * Only this object can change the state, and placement and physics start are gated on it
         * being RUNNING.
         */
        private set

    public var enableInstantPlacementFallback: Boolean = true
        private set

    public var surfaceDetectionEnabled: Boolean = true
        private set

    /**
     * lateinit, so reading it before assignment throws; loadAssetFromBundle checks isInitialized
     * first instead.
     */
    internal lateinit var appContext: Context

    private val sceneGraphController = SceneGraphController()

    // MARK: - Asset Loading

    internal lateinit var assetManager: PIKDAssetManager

    /**
     * Keyed by asset id; removeAllAssetsFromScene keeps this map, while clearAssetCache and
     * unloadAsset remove entries.
     */
    private val assetPhysicsOverrides: MutableMap<String, PhysicsType> = mutableMapOf()
    private val assetScaleOverrides: MutableMap<String, Float> = mutableMapOf()
    private val assetEditableOverrides: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * Keyed by instance id and written by placeAssetAtWorldPose; it maps each placed instance back
     * to its asset.
     */
    private val worldPoseInstanceAssetIds: MutableMap<String, String> = mutableMapOf()
    private val worldTextStyles: MutableMap<String, WorldTextStyle> = mutableMapOf()
    private val worldTextBodies: MutableMap<String, String> = mutableMapOf()
    private val worldPoseOptionsById: MutableMap<String, WorldPoseOptions> = mutableMapOf()
    private val worldPoseUniformScales: MutableMap<String, Float> = mutableMapOf()
    private val worldPoseFollowResolved: MutableSet<String> = mutableSetOf()
    /**
     * unloadAsset removes entries here and in pendingAnimationCommands by asset id.
     */
    private val pendingSurfacePlacementRenderConfirmations: MutableSet<String> = mutableSetOf()
    private val pendingAnimationCommands: MutableMap<String, SceneGraphController.AnimationCommand> = mutableMapOf()

    private var physicsRuntime: PhysicsRuntime? = null
    /**
     * Reset to 0 whenever the physics runtime is rebuilt.
     */
    private var lastPhysicsTickTimestampNs: Long = 0L

    /**
     * Runs on the main thread; SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Mock GPS location update; requires mockGPS to be enabled in the config.
     */
    public fun setMockLocation(latitude: Double, longitude: Double, altitude: Double) {
        // Throws rather than returning a Result, both when no config exists and when mockGPS is
        // off.
        val currentConfig = config ?: throw PIKDError.InvalidState
        if (!currentConfig.mockGPS) {
            throw PIKDError.InvalidState
        }

        // Each call builds a new fix stamped with the current wall-clock time and a fixed 5 m
        // accuracy.
        val location = Location("PIKDAR_MOCK").apply {
            this.latitude = latitude
            this.longitude = longitude
            this.altitude = altitude
            this.time = System.currentTimeMillis()
            this.accuracy = 5.0f
        }

        updateLocation(location)
    }

    /**
     * Forwards to the delegate, or does nothing when none is set; emitGestureError below works the
     * same way.
     */
    internal fun emitGestureEvent(event: GestureEventPayload) {
        delegate?.didEmitGestureEvent(event)
    }

    internal fun emitGestureError(error: GestureErrorPayload) {
        delegate?.didEncounterGestureError(error)
    }

    /**
     * Load an AR asset from URL.
     */
    public fun loadAsset(url: Uri, assetId: String? = null, completion: (Result<PIKDAsset>) -> Unit) {
        Log.d("PIKDARSDK", "[ASSET-LOAD] loadAsset called - URL: $url, assetId: $assetId")
        // The asset manager's callback is routed through handleAssetLoadResult, which notifies the
        // delegate before invoking the caller's completion.
        assetManager.loadAsset(url, assetId) { result -> handleAssetLoadResult(completion, result) }
    }

    /**
     * Load an asset bundled in the app's assets directory.
     */
    public fun loadAssetFromBundle(assetName: String, assetId: String? = null, completion: (Result<PIKDAsset>) -> Unit) {
        // Fails through the completion instead of throwing, and synchronously, before any
        // coroutine starts.
        if (!::appContext.isInitialized) {
            completion(Result.failure(PIKDError.InvalidState))
            return
        }

        // Because of the launch, this method returns before loading begins, and the completion
        // always arrives later on the main dispatcher.
        scope.launch {
            // Bundled assets are addressed through the android_asset file URI.
            val bundleUri = Uri.parse("file:///android_asset/$assetName")
            loadAsset(bundleUri, assetId, completion)
        }
    }

    private fun handleAssetLoadResult(
        completion: (Result<PIKDAsset>) -> Unit,
        result: Result<PIKDAsset>
    ) {
        // On either outcome the delegate hears first and the completion is invoked last, exactly
        // once.
        result.fold(
            onSuccess = { value ->
                Log.d(
                    "PIKDARSDK",
                    "[ASSET-FLOW] loadAsset success - assetId: ${value.id}, filePath: ${value.localUrl}"
                )
                delegate?.didLoadAsset(value)

                if (sessionState == PIKDSessionState.RUNNING) {
                    val filePath = value.localUrl
                    // When RUNNING, the only action on a present file path is logging.
                    if (filePath != null) {
                        Log.d(
                            "PIKDARSDK",
                            "[ASSET-FLOW] Calling updateOrAddRenderables for session - assetId: ${value.id}"
                        )
                        Log.d(
                            "PIKDARSDK",
                            "[ASSET-FLOW] Main PID: ${Process.myPid()} | Thread: ${Thread.currentThread().name} | updateOrAddRenderables - assetId: ${value.id} | sessionState: $sessionState"
                        )
                    } else {
                        Log.w(
                            "PIKDARSDK",
                            "[ASSET-FLOW] loadAsset success but no filePath - assetId: ${value.id}"
                        )
                        // The delegate receives an error, but the completion below still reports
                        // success for the same asset.
                        delegate?.didFailWithError(IllegalStateException("Asset loaded but file path missing"))
                    }
                } else {
                    Log.d(
                        "PIKDARSDK",
                        "[ASSET-FLOW] Not starting session - sessionState: $sessionState"
                    )
                }
                completion(Result.success(value))
            },
            onFailure = { error ->
                Log.e("PIKDARSDK", "[ASSET-FLOW] loadAsset failure - error: ${error.message}", error)
                delegate?.didFailWithError(error)
                completion(Result.failure(error))
            }
        )
    }

    /**
     * Get all loaded assets.
     */
    public fun getLoadedAssets(): List<PIKDAsset> = assetManager.getAllAssets()

    public fun isInstantPlacementEnabled(): Boolean = enableInstantPlacementFallback

    public fun isSurfaceDetectionEnabled(): Boolean = surfaceDetectionEnabled

    /**
     * Returns a default-constructed prompts object when config or its prompts are null.
     */
    public fun getCoachingOverlayPrompts(): CoachingOverlayPrompts =
        config?.coachingOverlayPrompts ?: CoachingOverlayPrompts()

    /**
     * Unload an asset by ID.
     */
    public fun unloadAsset(assetId: String) {
        // Only asset-keyed state is dropped; instance-keyed world-pose maps keep any instances
        // placed from this asset.
        assetPhysicsOverrides.remove(assetId)
        assetScaleOverrides.remove(assetId)
        assetEditableOverrides.remove(assetId)
        pendingSurfacePlacementRenderConfirmations.remove(assetId)
        pendingAnimationCommands.remove(assetId)
        assetManager.unloadAsset(assetId)
    }

    /**
     * Clear all cached assets and per-asset state, and reset the physics runtime.
     */
    public fun clearAssetCache() {
        assetPhysicsOverrides.clear()
        assetScaleOverrides.clear()
        assetEditableOverrides.clear()
        worldPoseInstanceAssetIds.clear()
        worldTextBodies.clear()
        worldTextStyles.clear()
        worldPoseOptionsById.clear()
        worldPoseUniformScales.clear()
        worldPoseFollowResolved.clear()
        pendingSurfacePlacementRenderConfirmations.clear()
        pendingAnimationCommands.clear()
        // The old runtime is destroyed before being replaced, so bodies from earlier placements do
        // not carry over.
        physicsRuntime?.destroy()
        // With physics disabled or no config, the runtime becomes null and later placements skip
        // body registration.
        physicsRuntime = if (config?.enablePhysics == true) makePhysicsRuntime() else null
        if (sessionState == PIKDSessionState.RUNNING) {
            // A runtime rebuilt while not RUNNING is left unstarted.
            physicsRuntime?.start()
        }
        lastPhysicsTickTimestampNs = 0L
        assetManager.clearCache()
    }

    /**
     * Remove all assets from scene without clearing asset cache.
     */
    public fun removeAllAssetsFromScene() {
        // Empties the scene and instance state but, unlike clearAssetCache, keeps
        // assetPhysicsOverrides and the asset manager's cache.
        sceneGraphController.clear()
        assetScaleOverrides.clear()
        assetEditableOverrides.clear()
        worldPoseInstanceAssetIds.clear()
        worldTextBodies.clear()
        worldTextStyles.clear()
        worldPoseOptionsById.clear()
        worldPoseUniformScales.clear()
        worldPoseFollowResolved.clear()
        pendingSurfacePlacementRenderConfirmations.clear()
        pendingAnimationCommands.clear()
        physicsRuntime?.destroy()
        physicsRuntime = if (config?.enablePhysics == true) makePhysicsRuntime() else null
        if (sessionState == PIKDSessionState.RUNNING) {
            physicsRuntime?.start()
        }
        lastPhysicsTickTimestampNs = 0L
    }

    /**
     * Set per-asset physics options. Pass null to clear overrides and use defaults.
     */
    public fun setAssetPhysicsOptions(assetId: String, physicsType: PhysicsType?) {
        // Passing null removes the override, so resolveAssetPhysics falls back to its default;
        // either way the renderables are refreshed.
        if (physicsType == null) {
            assetPhysicsOverrides.remove(assetId)
        } else {
            assetPhysicsOverrides[assetId] = physicsType
        }
        refreshAssetRenderables(assetId)
    }

    /**
     * Enable or disable gesture transforms for a loaded asset.
     */
    public fun setAssetTransformGesturesEnabled(assetId: String, enabled: Boolean?) {
        if (enabled == null) {
            assetEditableOverrides.remove(assetId)
        } else {
            assetEditableOverrides[assetId] = enabled
        }
        refreshAssetRenderables(assetId)
    }

    /**
     * Set the scale override for a loaded asset, clamped to 0.05..15.
     */
    public fun setAssetScale(assetId: String, scale: Float): Result<Unit> {
        // Fails with AssetNotFound for unknown ids and AssetNotReady while the asset has no local
        // file yet.
        val asset = assetManager.getAsset(assetId)
            ?: return Result.failure(PIKDError.AssetNotFound)
        if (asset.localUrl == null) {
            return Result.failure(PIKDError.AssetNotReady)
        }

        // For example, 0.01 becomes 0.05 and 20 becomes 15; note placeAssetAtWorldPose allows a
        // lower floor of 0.01.
        val clamped = scale.coerceIn(0.05f, 15.0f)
        // Only this write takes the map's monitor.
        synchronized(assetScaleOverrides) {
            assetScaleOverrides[assetId] = clamped
        }
        refreshAssetRenderables(assetId)
        return Result.success(Unit)
    }

    /**
     * Place an instance of a loaded asset at a world pose and register its physics body if needed.
     */
    public fun placeAssetAtWorldPose(
        instanceId: String,
        assetId: String,
        position: FloatArray,
        rotation: FloatArray?,
        scale: Float?,
        options: WorldPoseOptions?,
        physics: PhysicsConfig?
    ): Result<Unit> {
        // Placement is refused unless the session is RUNNING, before any asset lookup.
        if (sessionState != PIKDSessionState.RUNNING) {
            return Result.failure(PIKDError.InvalidState)
        }

        val asset = assetManager.getAsset(assetId)
            ?: return Result.failure(PIKDError.AssetNotFound)
        if (asset.localUrl == null) {
            return Result.failure(PIKDError.AssetNotReady)
        }
        // A non-null localUrl alone is not enough; the resolved renderable path must also be
        // non-null.
        val filePath = resolveRenderableFilePath(asset)
            ?: return Result.failure(PIKDError.AssetNotReady)

        // An explicit scale wins over the asset's resolved scale; either way 0.005 becomes 0.01
        // and 20 becomes 15.
        val requestedScale = (scale ?: resolveAssetScale(asset)).coerceIn(0.01f, 15.0f)
        // Falls back to the identity quaternion (x, y, z, w) = (0, 0, 0, 1) whenever normalization
        // yields null.
        val resolvedRotation = normalizeQuaternion(rotation) ?: floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
        // With no config, physics is treated as allowed.
        val physicsAllowed = config?.enablePhysics ?: true
        val normalizedPhysics = physics?.normalized()
        // Convex-hull colliders are rejected outright, before the general collider validity check.
        if (normalizedPhysics?.colliderShape == ColliderShape.CONVEX_HULL) {
            return Result.failure(PIKDError.InvalidConfiguration)
        }
        if (normalizedPhysics != null && !isValidColliderConfig(normalizedPhysics)) {
            return Result.failure(PIKDError.InvalidConfiguration)
        }
        if (!physicsAllowed && normalizedPhysics != null && config?.debugMode == true) {
            Log.w("PIKDARSDK", "[PHYSICS] placeAssetAtWorldPose physics override ignored (enablePhysics=false) instanceId=$instanceId")
        }
        // For example, with physics allowed and no physics argument, the asset's resolved type is
        // used; with physics disabled, STATIC is forced regardless of the argument.
        val resolvedPhysicsType = if (physicsAllowed) {
            normalizedPhysics?.type ?: resolveAssetPhysics(asset)
        } else {
            PhysicsType.STATIC
        }
        // The position is copied so later changes to the caller's array do not alter the stored
        // spec; world-pose instances are never editable.
        val renderableSpec = SceneGraphController.RenderableSpec.ModelRenderableSpec(
            instanceId,
            asset.id,
            filePath = filePath,
            position = position.copyOf(),
            rotation = resolvedRotation,
            scale = requestedScale,
            autoAnimate = asset.metadata.autoAnimate,
            isEditable = false,
            physicsType = resolvedPhysicsType
        )

        // Upsert replaces any earlier spec with the same instance id, so re-placing moves the
        // instance instead of duplicating it.
        sceneGraphController.upsert(renderableSpec)
        worldPoseInstanceAssetIds[instanceId] = asset.id
        worldPoseUniformScales[instanceId] = requestedScale

        // Null options remove any options stored from an earlier placement of this instance.
        if (options != null) {
            worldPoseOptionsById[instanceId] = options
        } else {
            worldPoseOptionsById.remove(instanceId)
        }

        // Only non-static, non-NONE types get a body; every other case unregisters, so re-placing
        // an instance as STATIC drops its previous body.
        if (physicsAllowed && resolvedPhysicsType != PhysicsType.STATIC && resolvedPhysicsType != PhysicsType.NONE) {
            val runtime = physicsRuntime
            if (runtime == null) {
                if (config?.debugMode == true) {
                    Log.w("PIKDARSDK", "[PHYSICS] placeAssetAtWorldPose body registration skipped (runtime unavailable) instanceId=$instanceId")
                }
            } else {
                // The copy forces the config's type to match the resolved type, even when
                // normalizedPhysics carried another one.
                val physicsConfig = (normalizedPhysics ?: PhysicsConfig(type = resolvedPhysicsType)).copy(type = resolvedPhysicsType)
                val halfExtents = colliderHalfExtents(normalizedPhysics, requestedScale)
                // Registration outcomes are only logged, and only in debug mode; placement still
                // returns success after a no-op or a failure.
                when (val result = runtime.registerBody(
                    instanceId = instanceId,
                    config = physicsConfig,
                    position = position,
                    rotation = resolvedRotation,
                    colliderHalfExtentsMeters = halfExtents
                )) {
                    is PhysicsResult.Success -> Unit
                    is PhysicsResult.NoOp -> {
                        if (config?.debugMode == true) {
                            Log.w("PIKDARSDK", "[PHYSICS] registerBody no-op reason=${result.reason} instanceId=$instanceId")
                        }
                    }
                    is PhysicsResult.Failure -> {
                        if (config?.debugMode == true) {
                            Log.e("PIKDARSDK", "[PHYSICS] registerBody failed instanceId=$instanceId error=${result.error.message}")
                        }
                    }
                }
            }
        } else {
            physicsRuntime?.unregisterBody(instanceId)
        }

        return Result.success(Unit)
    }

}
