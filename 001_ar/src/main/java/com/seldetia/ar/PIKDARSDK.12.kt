/*
 * Singleton entry point that coordinates the AR, geo-anchor, asset, interaction, location and
 * navigation managers, and reports outcomes through an optional delegate and completion callbacks.
 * Animation commands go to the scene graph controller for an asset and for each of its anchors.
 * When no render spec accepts a command, it is queued by id and flushed per node later.
 * Auto-placement tries a center hit test first, then an instant-placement hit test when that
 * fallback is enabled, and finally arms tap-to-place. Session start and geo-anchor creation first
 * try to enable Geospatial mode and map other errors onto PIKDError values, and the lateinit
 * managers must be initialized before anything but the availability check touches them.
 */
package com.seldetia.ar

import android.content.Context
import android.util.Log
import com.google.ar.core.HitResult
import com.google.ar.core.Session
import com.google.ar.core.VpsAvailability
import com.seldetia.ar.core.ar.ARManager
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.ar.InteractionManager
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.core.navigation.NavigationManager
import com.seldetia.ar.models.GestureErrorPayload
import com.seldetia.ar.models.GestureEventPayload
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.physics.PhysicsContact
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.ui.SceneGraphController
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.sqrt

object PIKDARSDK {
    private const val TAG = "PIKDARSDK"

    /**
     * Stays null until a configuration is supplied; every reader here treats null as defaults, so
     * debug logging, Geospatial mode and auto-scaling are all off.
     */
    private var config: PIKDConfig? = null
    internal lateinit var appContext: Context
    private var delegate: PIKDARDelegate? = null
    /**
     * When true, a failed center hit test gets a second try through instant placement before
     * tap-to-place is armed; when false it goes straight to tap-to-place.
     */
    private var enableInstantPlacementFallback: Boolean = true
    /**
     * Approximate placement distance in meters reported in the instant-placement fallback log,
     * where 2.0 prints as 2.0000.
     */
    private var instantPlacementApproximateDistanceMeters: Float = 2.0f

    // Sub-managers
    private lateinit var arManager: ARManager
    private lateinit var geoAnchorManager: GeoAnchorManager
    internal lateinit var assetManager: PIKDAssetManager
    private lateinit var interactionManager: InteractionManager
    private lateinit var locationManager: LocationManager
    private lateinit var navigationManager: NavigationManager
    /**
     * The Main dispatcher keeps launched work on the UI thread, and SupervisorJob stops one
     * failing child from cancelling the others; once destroy cancels the scope, new launches on it
     * never run their body.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val sceneGraphController = SceneGraphController()

    /**
     * Commands no render spec has accepted yet, keyed by asset id or node id; a newer command for
     * the same key replaces the older one, so only the latest is replayed.
     */
    private val pendingAnimationCommands = mutableMapOf<String, SceneGraphController.AnimationCommand>()

    /**
     * Tries the command on the node keyed by the asset id itself, then on every anchor node of
     * that asset. It queues the command under the asset id when none accepts it, and drops any
     * queued entry once one does.
     */
    private fun applyAnimationCommand(
        assetId: String,
        command: SceneGraphController.AnimationCommand
    ): Boolean {
        Log.d(TAG, "[ANIMATION] applyAnimationCommand assetId=$assetId command=${command::class.java.simpleName}")

        val directApplied = sceneGraphController.setAnimationCommand(assetId, command)
        val anchors = geoAnchorManager.getAnchorsForAsset(assetId)
        // Every anchor gets the command, even after one has already accepted it
        var anchorsApplied = false
        anchors.forEach { anchor ->
            anchorsApplied = sceneGraphController.setAnimationCommand(anchor.id, command) || anchorsApplied
        }
        // Success on the direct node or on any anchor counts; for example, with no direct spec and
        // one of three anchors ready, the queue entry for this asset is still cleared.
        val anyApplied = directApplied || anchorsApplied

        if (anyApplied) {
            pendingAnimationCommands.remove(assetId)
        } else {
            pendingAnimationCommands[assetId] = command
            Log.d(TAG, "[ANIMATION] render spec not ready; queued command for assetId=$assetId")
        }

        Log.d(
            TAG,
            "[ANIMATION] applyAnimationCommand result applied=$anyApplied directSpecChecked=true anchorSpecCount=${anchors.size}"
        )
        return true
    }

    /**
     * Takes a command queued under the node id, or else under the asset id of the node's model
     * renderable when that differs, and removes it from the queue before applying it. Example:
     * node anchor-1 showing asset chair picks up the command queued under chair, so a second
     * anchor of chair then finds nothing queued.
     */
    private fun flushPendingAnimationCommand(nodeId: String) {
        val spec = sceneGraphController.getRenderable(nodeId)
        val renderable = spec as? SceneGraphController.RenderableSpec.ModelRenderableSpec
        val assetId = renderable?.assetId

        // The elvis chain falls through to return when neither key holds a queued command,
        // including when the node has no model renderable and nothing is queued under its own id.
        val command = pendingAnimationCommands.remove(nodeId)
            ?: assetId?.takeIf { it != nodeId }?.let { pendingAnimationCommands.remove(it) }
            ?: return

        // The queue entry is already removed, so a command that still fails here is not queued
        // again.
        val applied = sceneGraphController.setAnimationCommand(nodeId, command)
        Log.d(
            TAG,
            "[ANIMATION] flushed pending command for nodeId=$nodeId assetId=$assetId applied=$applied"
        )
    }

    /**
     * Returns a copy whose direction is a unit vector of exactly three components; extra
     * components are dropped, and arrays shorter than three fall back to the default direction.
     */
    private fun LightingConfig.normalize(): LightingConfig {
        val dir = if (direction.size >= 3) {
            // copyOf yields a fresh array, so the in-place division below never alters the
            // receiver's array.
            direction.copyOf(3)
        } else {
            // The default (0, -1, -0.3) has length about 1.044 and normalizes to about (0, -0.958,
            // -0.287).
            floatArrayOf(0f, -1f, -0.3f)
        }

        val length = sqrt((dir[0] * dir[0]) + (dir[1] * dir[1]) + (dir[2] * dir[2]))
            .coerceAtLeast(1e-4f)
        dir[0] /= length
        dir[1] /= length
        dir[2] /= length

        return copy(direction = dir)
    }

    // MARK: - Geospatial

    /**
     * Check whether Geospatial (GPS-based AR) is supported on this device.
     */
    fun isGeoTrackingSupported(): Boolean {
        // Reads the AR manager, so it must already be initialized or the lateinit access throws.
        return arManager.supportsGeospatialMode()
    }

    /**
     * Check VPS availability for a given latitude/longitude.
     */
    fun checkGeoTrackingAvailabilityAt(
        context: Context,
        latitude: Double,
        longitude: Double,
        completion: (Result<Boolean>) -> Unit
    ) {
        // Out-of-range coordinates fail before any session is created; the bounds are inclusive,
        // so 90.0 and -180.0 pass.
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
            completion(Result.failure(IllegalArgumentException("Invalid coordinate provided")))
            return
        }

        // Falls back to the caller's application context when the SDK context is not set, so this
        // check also works before initialization.
        val sessionContext = if (this::appContext.isInitialized) appContext else context.applicationContext
        // Reuses the running AR session when there is one; otherwise a temporary session is
        // created just for this query.
        val arSession = if (this::arManager.isInitialized) arManager.getSession() else null
        // An exception from the session constructor is delivered through completion as a failure
        // instead of being thrown.
        val session = arSession ?: try {
            Session(sessionContext)
        } catch (e: Exception) {
            completion(Result.failure(e))
            return
        }

        try {
            session.checkVpsAvailabilityAsync(latitude, longitude) { availability ->
                if (config?.debugMode == true) {
                    Log.d(TAG, "[Navigation] checkVpsAvailabilityAsync lat=$latitude lng=$longitude result=$availability")
                }
                // Only the temporary session is closed here; a reused shared session stays open.
                if (arSession == null) {
                    session.close()
                }
                // Any availability other than AVAILABLE yields success(false) rather than a
                // failure.
                completion(Result.success(availability == VpsAvailability.AVAILABLE))
            }
        } catch (e: Exception) {
            // A synchronous throw from the request also closes a temporary session before the
            // failure is reported.
            if (arSession == null) {
                session.close()
            }
            completion(Result.failure(e))
        }
    }

    /**
     * Without a config, auto-scaling and debug are off and the target scale is 1.0; a configured
     * scale is floored at 0.001, so 0 or a negative value becomes 0.001.
     */
    internal fun getAutoScaleSettings(): AutoScaleSettings {
        val cfg = config
        return AutoScaleSettings(
            cfg?.enableAutoScaling ?: false,
            (cfg?.assetTargetScale ?: 1.0f).coerceAtLeast(0.001f),
            cfg?.debugMode ?: false
        )
    }

    /**
     * Missing components print as n/a, so an array of 1f and 2f formats as [1.0000, 2.0000, n/a].
     */
    private fun formatVec3(values: FloatArray): String {
        val x = values.getOrNull(0)
        val y = values.getOrNull(1)
        val z = values.getOrNull(2)
        return "[${formatFloat(x)}, ${formatFloat(y)}, ${formatFloat(z)}]"
    }

    private fun formatFloat(value: Float?): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return value?.let { String.format(Locale.US, "%.4f", it) } ?: "n/a"
    }

    // MARK: - Cleanup

    fun destroy() {
        // The session stops before the scope is cancelled and the managers are destroyed; every
        // lateinit manager must have been initialized, or this throws.
        stopARSession()
        scope.cancel()
        arManager.destroy()
        geoAnchorManager.destroy()
        assetManager.destroy()
        interactionManager.destroy()
        locationManager.destroy()
        navigationManager.destroy()
    }

    private fun onPhysicsContact(contact: PhysicsContact) {
        delegate?.didBeginPhysicsContact(contact)
    }

    private fun onGestureEvent(payload: GestureEventPayload) {
        emitGestureEvent(payload)
    }

    private fun onGestureError(payload: GestureErrorPayload) {
        emitGestureError(payload)
    }

    /**
     * Runs on the main-thread scope. On success, Geospatial enabling is asynchronous, so
     * sessionDidStart and the success completion fire before its outcome arrives, and a later
     * Geospatial failure reaches only the delegate.
     */
    private fun onArSessionStarted(completion: (Result<Unit>) -> Unit, it: Result<Unit>) {
        scope.launch {
            it.fold(
                    onSuccess = {
                        // Start geo tracking if enabled
                        if (config?.enableGeospatialMode == true && arManager.supportsGeospatialMode()) {
                            Log.d(TAG, "Enabling Geospatial mode on AR session")
                            arManager.enableGeospatialMode { geoResult ->
                                geoResult.fold(
                                        onSuccess = {
                                            Log.d(TAG, "Geospatial mode enabled successfully")
                                            val tracking = arManager.getTrackingLocation()
                                            if (tracking != null) {
                                                // Location tracking starts only if a tracking
                                                // location is already available when Geospatial mode
                                                // reports success; otherwise it is not started here.
                                                locationManager.startTracking()
                                                Log.d(TAG, "Location tracking started")
                                            }
                                        },
                                        onFailure = { error ->
                                            Log.e(
                                                    TAG,
                                                    "Failed to enable Geospatial mode: ${error.message}"
                                            )
                                            val pikdError =
                                                    error as? PIKDError
                                                            ?: PIKDError.GeoTrackingNotAvailable
                                            delegate?.didEncounterError(pikdError)
                                        }
                                )
                            }
                        }
                        delegate?.sessionDidStart()
                        completion(Result.success(Unit))
                    },
                    onFailure = {
                        val error = (it as? PIKDError) ?: PIKDError.SessionStartFailed
                        delegate?.didEncounterError(error)
                        completion(Result.failure(error))
                    }
            )
        }
    }

    /**
     * Success is ignored, and a failure is only logged without reaching the delegate.
     */
    private fun onSceneSessionCreated(it: Result<Unit>) {
        it.fold(
                onSuccess = { },
                onFailure = {
                    Log.w(TAG, "Failed to enable Geospatial mode at session start: ${it.message}")
                }
        )
    }

    /**
     * Passes the load result through unchanged; placing the asset is a separate step.
     */
    private fun onAssetLoaded(completion: (Result<PIKDAsset>) -> Unit, it: Result<PIKDAsset>) {
        it.fold(
                onSuccess = { asset ->
                    // Asset loaded but not placed yet
                    Log.d(
                            TAG,
                            "[ASSET-LOAD] ✅ AssetManager completed loading - assetId: ${asset.id}, type: ${asset.type}, animations: ${asset.animationDefinitions.size}"
                    )
                    completion(Result.success(asset))
                },
                onFailure = { error ->
                    val pikdError = (error as? PIKDError)?.message ?: error.message
                    Log.e(
                            TAG,
                            "[ASSET-LOAD] ❌ AssetManager failed to load - Error: $pikdError"
                    )
                    completion(Result.failure(error))
                }
        )
    }

    /**
     * Last automatic step before tap-to-place. A hit becomes a placement whose failure reports
     * AnchorCreateFailed, while a hit-test failure arms tap-to-place and still reports success, so
     * success means either placed or waiting for a tap.
     */
    private fun onInstantPlacementResult(
        assetId: String,
        asset: PIKDAsset,
        completion: (Result<Unit>) -> Unit,
        it: Result<HitResult>
    ) {
        it.fold(
                onSuccess = { hit ->
                    val placed = placeAssetAtHitResult(assetId, asset, hit, "INSTANT-AUTO-PLACE")
                    if (placed) {
                        completion(Result.success(Unit))
                    } else {
                        completion(Result.failure(PIKDError.AnchorCreateFailed))
                    }
                },
                onFailure = { error ->
                    val msg = error.message ?: error::class.java.simpleName
                    Log.w(
                        TAG,
                        "[AUTO-PLACE] Instant placement unavailable ($msg); falling back to tap-to-place"
                    )
                    armTapToPlace(assetId)
                    completion(Result.success(Unit))
                }
        )
    }

    /**
     * First step of auto-placement: a center hit is placed directly, and a hit-test failure moves
     * on to instant placement if enabled, else straight to tap-to-place.
     */
    private fun onCenterHitResult(
        assetId: String,
        asset: PIKDAsset,
        completion: (Result<Unit>) -> Unit,
        it: Result<HitResult>
    ) {
        it.fold(
                onSuccess = { hit ->
                    val placed = placeAssetAtHitResult(assetId, asset, hit, "AUTO-PLACE")
                    if (placed) {
                        completion(Result.success(Unit))
                    } else {
                        completion(Result.failure(PIKDError.AnchorCreateFailed))
                    }
                },
                onFailure = { error ->
                    if (!enableInstantPlacementFallback) {
                        val msg = error.message ?: error::class.java.simpleName
                        Log.w(
                            TAG,
                            "[AUTO-PLACE] Center hit test unavailable ($msg); falling back to tap-to-place"
                        )
                        armTapToPlace(assetId)
                        completion(Result.success(Unit))
                        // Because fold is inline, this return leaves the whole function, so the
                        // instant-placement request below is skipped.
                        return
                    }

                    val msg = error.message ?: error::class.java.simpleName
                    Log.w(
                            TAG,
                            "[AUTO-PLACE] Center hit test unavailable ($msg); trying instant placement fallback distance=${formatFloat(instantPlacementApproximateDistanceMeters)}m"
                    )

                    requestCenterInstantPlacementHitTest { instantResult ->
                        onInstantPlacementResult(assetId, asset, completion, instantResult)
                    }
                }
        )
    }

    /**
     * Continuation after Geospatial enabling for a geo anchor: success forwards the coordinates
     * and the caller's completion to the geo anchor manager, while failure goes to both the
     * delegate and the completion.
     */
    private fun onGeospatialEnabledForAnchor(
        latitude: Double,
        longitude: Double,
        altitude: Double,
        assetId: String,
        name: String,
        completion: (Result<PIKDAnchor>) -> Unit,
        it: Result<Unit>
    ) {
        if (it.isSuccess) {
            Log.d(TAG, "Geospatial enabled - proceeding with anchor creation")
            geoAnchorManager.createAnchor(
                    latitude,
                    longitude,
                    altitude,
                    assetId,
                    name,
                    completion
            )
            return
        }

        if (it.isFailure) {
            // Errors that are not a PIKDError are reported as GeoTrackingNotAvailable.
            val error = (it.exceptionOrNull() as? PIKDError) ?: PIKDError.GeoTrackingNotAvailable
            Log.e(TAG, "Failed to enable Geospatial mode: ${error.errorDescription}")
            delegate?.didEncounterError(error)
            completion(Result.failure(error))
        }
    }

    /**
     * Success is silent and a failure is only logged; nothing reaches the delegate or any caller.
     */
    private fun onGeospatialEnabledForNavigation(
        it: Result<Unit>
    ) {
        if (it.isSuccess) return
        if (it.isFailure) {
            Log.w(
                    TAG,
                    "Failed to enable Geospatial mode for navigation: ${it.exceptionOrNull()?.message}"
            )
        }
    }
}
