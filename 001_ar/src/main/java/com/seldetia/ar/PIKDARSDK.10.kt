/*
 * Singleton facade that forwards asset animation, geo anchor, navigation route and lighting calls
 * to manager objects kept in lateinit fields, so those fields must be assigned before any public
 * method runs. Anchor creation and navigation start both turn on geospatial mode when it is off.
 * Anchor creation waits for that switch before it proceeds, while navigation start does not wait.
 * Results reach callers as Result values, completion callbacks or thrown PIKDError, depending on
 * the method. Lighting settings pass through normalize, are stored in a volatile field and are
 * pushed to the scene graph controller.
 */
package com.seldetia.ar

import android.util.Log
import com.seldetia.ar.core.ar.ARManager
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.core.navigation.NavigationManager
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationProgress
import com.seldetia.ar.models.PIKDNavigationSessionState
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.WaypointState
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.ui.SceneGraphController
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object PIKDARSDK {

    private var delegate: PIKDARDelegate? = null
    private val sceneGraphController = SceneGraphController()

    /**
     * Reading any of these lateinit fields before it is assigned throws
     * UninitializedPropertyAccessException, and every public method reads at least one of them.
     */
    private lateinit var arManager: ARManager
    private lateinit var geoAnchorManager: GeoAnchorManager
    private lateinit var assetManager: PIKDAssetManager
    private lateinit var locationManager: LocationManager
    private lateinit var navigationManager: NavigationManager
    /**
     * Stays null until it is assigned, so getGeoTrackingStatus returns null and session snapshots
     * carry a null geoTrackingAccuracy until then.
     */
    private var lastGeoTrackingStatus: GeoTrackingStatusData? = null
    /**
     * Both writers lock on this map itself, so per-anchor scale overrides are only changed under
     * that monitor.
     */
    private val anchorScaleOverrides = mutableMapOf<String, Float>()
    /**
     * Volatile, so a config written by updateLightingConfig on one thread is visible to
     * getLightingConfig on another.
     */
    @Volatile
    private var lightingConfig: LightingConfig = LightingConfig()

    /**
     * The checks run in order: an unknown id gives AssetNotFound, an unloaded asset gives
     * AssetNotReady, and otherwise the result is always AnimationControlNotSupported.
     */
    fun pauseAssetAnimation(assetId: String): Result<Unit> {
        Log.d("PIKDARSDK", "[ANIMATION] pauseAssetAnimation assetId=$assetId")
        val asset = assetManager.getAsset(assetId)
            ?: return Result.failure(PIKDError.AssetNotFound)
        if (!asset.isLoaded) return Result.failure(PIKDError.AssetNotReady)

        Log.w("PIKDARSDK", "[ANIMATION] pause unsupported in current Android SceneView renderer path (assetId=$assetId)")
        return Result.failure(PIKDError.AnimationControlNotSupported)
    }

    fun resumeAssetAnimation(assetId: String): Result<Unit> {
        Log.d("PIKDARSDK", "[ANIMATION] resumeAssetAnimation assetId=$assetId")
        val asset = assetManager.getAsset(assetId)
            ?: return Result.failure(PIKDError.AssetNotFound)
        if (!asset.isLoaded) return Result.failure(PIKDError.AssetNotReady)

        Log.w("PIKDARSDK", "[ANIMATION] resume unsupported in current Android SceneView renderer path (assetId=$assetId)")
        return Result.failure(PIKDError.AnimationControlNotSupported)
    }

    /**
     * Same id and loaded checks as pause, but here the Stop command really is sent to the scene.
     */
    fun stopAssetAnimation(assetId: String): Result<Unit> {
        Log.d("PIKDARSDK", "[ANIMATION] stopAssetAnimation assetId=$assetId")
        val asset = assetManager.getAsset(assetId)
            ?: return Result.failure(PIKDError.AssetNotFound)
        if (!asset.isLoaded) return Result.failure(PIKDError.AssetNotReady)

        val applied = applyAnimationCommand(assetId, SceneGraphController.AnimationCommand.Stop)
        Log.d("PIKDARSDK", "[ANIMATION] stop command applied=$applied assetId=$assetId")
        // A false return from applyAnimationCommand is reported to the caller as AnchorNotFound.
        return if (applied) Result.success(Unit) else Result.failure(PIKDError.AnchorNotFound)
    }

    fun createAnchor(
        latitude: Double,
        longitude: Double,
        altitude: Double,
        assetId: String,
        name: String,
        completion: (Result<PIKDAnchor>) -> Unit
    ) {
        // Here a missing asset and an unloaded one both give AssetNotReady, unlike the animation
        // methods, which tell the two cases apart.
        val asset = assetManager.getAsset(assetId)
        if (asset == null || !asset.isLoaded) {
            completion(Result.failure(PIKDError.AssetNotReady))
            return
        }

        // Geo anchors need geospatial mode, so it is enabled first when it is off
        if (!arManager.isGeospatialEnabled()) {
            Log.d("PIKDARSDK", "Geospatial mode not enabled - enabling now for geo anchor creation...")
            // Completion is called exactly once on either path: on success it is handed to
            // geoAnchorManager, and on failure it receives the error from enabling geospatial
            // mode.
            arManager.enableGeospatialMode { result ->
                // After enabling geospatial, now create the anchor
                result
                    .onSuccess { geoAnchorManager.createAnchor(latitude, longitude, altitude, assetId, name, completion) }
                    .onFailure { completion(Result.failure(it)) }
            }
        } else {
            Log.d("PIKDARSDK", "Geospatial mode already enabled - creating anchor")
            geoAnchorManager.createAnchor(latitude, longitude, altitude, assetId, name, completion)
        }
    }

    fun removeAnchor(anchorId: String) {
        geoAnchorManager.removeAnchor(anchorId)
    }

    @Throws(PIKDError::class)
    fun createNavigationRoute(
        name: String,
        waypoints: List<PIKDNavigationWaypoint>,
        description: String? = null,
        metadata: Map<String, String>? = null
    ): PIKDNavigationPath {
        val result = navigationManager.createRoute(
            waypoints = waypoints,
            name = name,
            description = description,
            metadata = metadata
        )
        // A success is unwrapped; a failure is cast to PIKDError and rethrown, matching the
        // @Throws declaration.
        return result.getOrElse { throw it as PIKDError }
    }

    fun getNavigationRoute(id: String): PIKDNavigationPath? = navigationManager.getRoute(id)

    fun getNavigationRoutes(): List<PIKDNavigationPath> = navigationManager.getAllRoutes()

    fun addWaypointToRoute(routeId: String, waypoint: PIKDNavigationWaypoint): Result<Unit> {
        return navigationManager.addWaypointToRoute(routeId, waypoint)
    }

    fun removeWaypointFromRoute(routeId: String, waypointId: String): Result<Unit> {
        return navigationManager.removeWaypointFromRoute(routeId, waypointId)
    }

    fun updateWaypointState(routeId: String, waypointId: String, state: WaypointState): Result<Unit> {
        return navigationManager.updateWaypointState(routeId, waypointId, state)
    }

    @Throws(PIKDError::class)
    fun startNavigation(routeId: String) {
        // Geospatial mode is enabled asynchronously; navigation starts without waiting for it
        if (!arManager.isGeospatialEnabled()) {
            // The empty callback discards the enable result, so a failure to enable geospatial
            // mode never reaches the caller of startNavigation.
            arManager.enableGeospatialMode { }
        }
        
        val result = navigationManager.startNavigation(routeId)
        // Throwing inside onFailure propagates the error out of startNavigation.
        result.onFailure { throw it as PIKDError }
    }

    fun pauseNavigation() {
        navigationManager.pauseNavigation()
    }

    fun resumeNavigation() {
        navigationManager.resumeNavigation()
    }

    fun stopNavigation() {
        navigationManager.stopNavigation()
    }

    fun ensureNavigationReady(completion: (Boolean) -> Unit) {
        locationManager.ensureNavigationPermissions(completion)
    }

    /**
     * Builds the snapshot from the active route. With no active route, state falls back to IDLE
     * and route and currentWaypoint are null. Progress comes from the manager's last recorded
     * value whether or not a route is active.
     */
    fun getNavigationSessionState(): PIKDNavigationSessionState {
        val route = navigationManager.getActiveRoute()
        val waypoint = route?.getCurrentWaypoint()
        val progress = navigationManager.getLastProgress()
        val state = route?.state ?: NavigationState.IDLE
        return PIKDNavigationSessionState(
            state = state,
            route = route,
            currentWaypoint = waypoint,
            progress = progress,
            geoTrackingAccuracy = lastGeoTrackingStatus?.normalizedAccuracy
        )
    }

    fun getNavigationProgress(): PIKDNavigationProgress? = navigationManager.getProgressSnapshot()

    fun getActiveNavigationRoute(): PIKDNavigationPath? = navigationManager.getActiveRoute()

    fun getAnchor(anchorId: String): PIKDAnchor? = geoAnchorManager.getAnchor(anchorId)

    fun getGeoTrackingStatus(): GeoTrackingStatusData? = lastGeoTrackingStatus

    fun updateLightingConfig(config: LightingConfig) {
        // The normalized value is stored first, so the getter and the scene graph receive the same
        // object.
        lightingConfig = normalize(config)
        sceneGraphController.lightingConfig.value = lightingConfig
        Log.d("PIKDARSDK", "[Lighting] requestedMode=${lightingConfig.mode.wireValue} activeConfigStored=true")
    }

    fun getLightingConfig(): LightingConfig = lightingConfig

    /**
     * Each axis is raised to at least 0.05, and the largest is then capped at 10, so the result
     * lies in [0.05, 10]. Example: (0.01, 2, 0.5) becomes (0.05, 2, 0.5), giving 2, while (20, 1,
     * 1) gives 20, which is capped to 10.
     */
    private fun computeBaseScale(asset: PIKDAsset): Float {
        val scale = asset.metadata.scale
        val x = scale.x.coerceAtLeast(0.05f)
        val y = scale.y.coerceAtLeast(0.05f)
        val z = scale.z.coerceAtLeast(0.05f)
        val maxAxis = max(x, max(y, z))
        return maxAxis.coerceAtMost(10f)
    }

    /**
     * The override is written under the lock, and the renderable is refreshed only after the lock
     * is released.
     */
    private fun updateAnchorScale(anchorId: String, uniformScale: Float) {
        synchronized(anchorScaleOverrides) {
            anchorScaleOverrides[anchorId] = uniformScale
        }
        refreshAnchorRenderable(anchorId)
    }

    /**
     * Only the stored override is dropped; no renderable refresh is triggered here.
     */
    private fun removeAnchorScale(anchorId: String) {
        synchronized(anchorScaleOverrides) {
            anchorScaleOverrides.remove(anchorId)
        }
    }

    private fun emitNavigationMode(mode: NavigationMode) {
        // Repeating the current mode returns early, so the manager and the delegate hear only
        // about real changes.
        if (navigationMode == mode) {
            return
        }
        navigationMode = mode
        navigationManager.updateNavigationMode(mode)
        // The delegate is told after the manager has been updated; when no delegate is set, the
        // call is skipped.
        delegate?.navigationModeDidChange(mode)
    }

}
