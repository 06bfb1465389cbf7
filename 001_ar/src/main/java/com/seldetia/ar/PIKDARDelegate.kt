package com.seldetia.ar

import android.net.Uri
import com.seldetia.ar.models.Coordinate
import com.seldetia.ar.models.GameResult
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.GestureErrorPayload
import com.seldetia.ar.models.GestureEventPayload
import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.MediaFile
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationProgress
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.Reward
import com.seldetia.ar.models.WaypointState
import com.seldetia.ar.physics.PhysicsContact

/**
 * PIKDARDelegate — Interface de callbacks PIKD AR → App.
 *
 * All methods have default empty implementations so consumers
 * only override what they need.
 */
interface PIKDARDelegate {

    // === LIFECYCLE ===

    /** Called when SDK is successfully initialized. */
    fun didInitialize() {}

    /** Called when AR session starts. */
    fun didStartSession() {}

    /** Called once the AR session has started, after any Geospatial step was requested. */
    fun sessionDidStart() {}

    /** Called when AR session pauses. */
    fun didPauseSession() {}

    /** Called when AR session stops. */
    fun didStopSession() {}

    /** Called on any SDK error. */
    fun didEncounterError(error: PIKDError) {}

    /** Called when an asset load fails or a loaded asset has no file path. */
    fun didFailWithError(error: Throwable) {}

    // === ANCHOR DETECTION ===

    /** Called when the device enters range of an anchor. */
    fun didEnterAnchorRange(anchor: PIKDAnchor) {}

    /** Called when the device exits range of an anchor. */
    fun didExitAnchorRange(anchor: PIKDAnchor) {}

    /** Called when an anchor is fully resolved. */
    fun didResolveAnchor(anchor: PIKDAnchor) {}

    // === ASSET MANAGEMENT ===

    /** Called when asset loading begins. */
    fun didStartLoadingAsset(url: Uri, assetId: String) {}

    /** Called when asset loading progresses. */
    fun didUpdateAssetLoadingProgress(assetId: String, progress: Double) {}

    /** Called when an asset finishes loading. */
    fun didLoadAsset(asset: PIKDAsset) {}

    /** Called when an asset fails to load. */
    fun didFailToLoadAsset(assetId: String, error: PIKDError) {}

    // === PLACEMENT ===

    /** Called when an asset is placed on a detected surface. */
    fun didPlaceAssetOnSurface(assetId: String) {}

    // === GESTURES & INTERACTIONS ===

    /** Called when a user interaction is triggered. */
    fun didTriggerInteraction(anchorId: String, gesture: GestureType, success: Boolean) {}

    /** Called when an asset is collected. */
    fun didCollectAsset(assetId: String, reward: Reward?) {}

    /** Called when a mini-game starts. */
    fun didStartMiniGame(gameId: String) {}

    /** Called when a mini-game completes. */
    fun didCompleteMiniGame(result: GameResult) {}

    /** Called when a gesture is detected. */
    fun didDetectGesture(gesture: GestureType, confidence: Float) {}

    /** Called when the touch-gesture engine emits a mapped game event. */
    fun didEmitGestureEvent(event: GestureEventPayload) {}

    /** Called when touch-gesture processing encounters an error. */
    fun didEncounterGestureError(error: GestureErrorPayload) {}

    // === GEOLOCALISATION ===

    /** Called when geolocation tracking status changes. */
    fun geoTrackingStatusDidChange(status: GeoTrackingStatusData) {}

    /** Called when surface detection state changes. */
    fun didUpdateSurfaceDetectionState(isDetected: Boolean) {}

    /**
     * Smoothed surface detection callback.
     * [isDetected] is the stabilized state, [rawIsDetected] the unsmoothed one.
     * Includes tracking diagnostic for analytics:
     *   - horizontalTrackingCount = Count of horizontal tracking planes
     *   - reason = Reason string of last stability change
     *   - holdMs = hold time in Ms used in stability calculation
     */
    fun didUpdateStableSurfaceDetectionState(
        isDetected: Boolean,
        rawIsDetected: Boolean,
        horizontalTrackingCount: Int,
        reason: String,
        holdMs: Long,
    ) {}

    /**
     * Called when placement readiness changes.
     * Includes tracking diagnostic for analytics:
     *   - horizontalTrackingCount = Count of horizontal tracking planes
     *   - reason = Reason string from placement-ready stability calculation
     *   - holdMs = hold time in Ms used in stability calculation
     */
    fun didUpdatePlacementReadyState(
        isReady: Boolean,
        rawIsReady: Boolean,
        horizontalTrackingCount: Int,
        reason: String,
        holdMs: Long,
    ) {}

    /** Called on tracking diagnostics updates. */
    fun didUpdateTrackingDiagnostics(
        reason: String?,
        isTrackingLimited: Boolean,
        placementReady: Boolean,
        surfaceDetected: Boolean,
    ) {}

    // === PHYSICS ===

    /** Called when a node changes transform. */
    fun didUpdateNodeTransform(
        nodeId: String,
        position: FloatArray?,
        rotation: FloatArray?,
        uniformScale: Float?,
    ) {}

    /** Called when physics bodies begin contacting in the AR world. */
    fun didBeginPhysicsContact(contact: PhysicsContact) {}

    // === CAPTURE ===

    /** Called when a photo or video is captured. */
    fun didCaptureMedia(mediaFile: MediaFile) {}

    // === NAVIGATION ===

    /** Receives navigation updates while a navigation session is active. */
    fun didUpdateNavigation(destination: Coordinate, distance: Double, heading: Double) {}

    /**
     * Every navigation callback has an empty default body, so an implementer overrides only the
     * events it consumes and ignoring the rest is never an error.
     */
    fun navigationDidStart(route: PIKDNavigationPath) {}
    fun navigationDidUpdateProgress(progress: PIKDNavigationProgress) {}
    /**
     * previousState is passed alongside the waypoint so the implementer can tell which transition
     * happened without keeping its own copy of each waypoint's state.
     */
    fun navigationDidUpdateWaypoint(
        waypoint: PIKDNavigationWaypoint,
        index: Int,
        previousState: WaypointState,
    ) {}

    /**
     * Reports a waypoint update by index only, without a previous state, unlike
     * navigationDidUpdateWaypoint.
     */
    fun navigationDidUpdateWaypointSpatial(waypoint: PIKDNavigationWaypoint, index: Int) {}

    /**
     * routeId and waypointIndex identify which route and position the new anchor belongs to, so an
     * implementer can map anchorId back to its waypoint even when several routes exist.
     */
    fun navigationDidAddWaypointAnchor(
        anchorId: String,
        waypoint: PIKDNavigationWaypoint,
        waypointIndex: Int,
        routeId: String,
    ) {}

    /**
     * Both the instance and the anchor it follows are passed, so a consumer can tell which
     * instance lost its pose and which anchor it was following.
     */
    fun worldPoseAnchorDidLose(instanceId: String, followAnchorId: String) {}

    /**
     * timeToReach is nullable, so consumers cannot assume a reach duration is always measured;
     * index and totalWaypoints are passed together so progress such as 2 of 5 can be shown without
     * holding the route.
     */
    fun navigationDidReachWaypoint(
        waypoint: PIKDNavigationWaypoint,
        index: Int,
        totalWaypoints: Int,
        timeToReach: Long?,
    ) {}

    /**
     * Arrival is reported separately from navigationDidComplete, so code that needs the summary
     * figures must wait for the completion callback.
     */
    fun navigationDidArrive(route: PIKDNavigationPath) {}

    /**
     * duration is a Long and distanceTraveled and averageSpeed are Doubles; the units are not
     * fixed here, so consumers should derive nothing from them without checking the emitting side.
     */
    fun navigationDidComplete(
        route: PIKDNavigationPath,
        duration: Long,
        distanceTraveled: Double,
        averageSpeed: Double,
    ) {}

    /**
     * routeId is nullable, so implementations must handle a failure that carries no route
     * identifier, and must not assume navigationDidStart was ever delivered for it.
     */
    fun navigationDidFail(routeId: String?, error: PIKDError) {}
    /**
     * Both states are supplied so a listener can react to specific transitions rather than only to
     * the resulting state.
     */
    fun navigationStateDidChange(previousState: NavigationState, newState: NavigationState) {}
    fun navigationModeDidChange(mode: NavigationMode) {}
}

/**
 * Implements every callback as a no-op, so a host can subclass it and override only the events it
 * cares about.
 */
open class PIKDARDelegateAdapter : PIKDARDelegate
