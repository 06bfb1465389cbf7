/*
 * Acts as the single entry point of the AR SDK, holding one process-wide copy of the session
 * configuration, listeners, placement and tracking flags, per-asset and per-instance override
 * maps, and the core managers. Two adapter objects receive callbacks. The ARCore-side adapter
 * turns failures into the ERROR session state, and sends anchor and geo tracking updates into
 * geoAnchorManager and navigationManager. The geo-anchor adapter attaches or detaches content as
 * anchors resolve, fail or are removed. Both adapters then forward events to the app's delegate,
 * after the SDK's own state has been updated. They use lateinit managers, so those managers must
 * be assigned before any callback arrives.
 */
package com.seldetia.ar

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.opengl.Matrix
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.VpsAvailability
import com.seldetia.ar.core.ar.ARManager
import com.seldetia.ar.core.ar.ARManagerDelegateAdapter
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.ar.GeoAnchorManagerDelegateAdapter
import com.seldetia.ar.core.ar.InteractionManager
import com.seldetia.ar.core.ar.InteractionManagerDelegateAdapter
import com.seldetia.ar.core.ar.SceneSessionManager
import com.seldetia.ar.core.gesture.GestureDetectionManager
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.core.location.LocationManagerDelegateAdapter
import com.seldetia.ar.core.navigation.NavigationManager
import com.seldetia.ar.core.navigation.NavigationManagerDelegate
import com.seldetia.ar.models.AnchorContentState
import com.seldetia.ar.models.BillboardMode
import com.seldetia.ar.models.CoachingOverlayPrompts
import com.seldetia.ar.models.ColliderShape
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.GeoTrackingTier
import com.seldetia.ar.models.GestureErrorPayload
import com.seldetia.ar.models.GestureEventPayload
import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationProgress
import com.seldetia.ar.models.PIKDNavigationSessionState
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.PhysicsConfig
import com.seldetia.ar.models.PhysicsType
import com.seldetia.ar.models.Reward
import com.seldetia.ar.models.WaypointState
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.models.WorldTextStyle
import com.seldetia.ar.physics.HandRolledPhysicsRuntime
import com.seldetia.ar.physics.NoOpReason
import com.seldetia.ar.physics.PhysicsContact
import com.seldetia.ar.physics.PhysicsResult
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.services.NavigationPersistenceManager
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.services.PIKDAssetManagerDelegate
import com.seldetia.ar.ui.SceneGraphController
import com.seldetia.ar.ui.SceneGraphController.RenderableSpec
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Starts in AR_VPS until something sets another mode.
 */
internal var navigationMode: NavigationMode = NavigationMode.AR_VPS

/**
 * Main entry point for the PIKD AR SDK.
 * Singleton for session orchestration.
 */
object PIKDARSDK {

    /**
     * Callback for session state transitions. Registered instances are kept in
     * sessionStateListeners.
     */
    interface SessionStateListener {
        fun onSessionStateChanged(newState: PIKDSessionState)
    }

    const val VERSION = "0.8.0-beta.2"
    internal const val SURFACE_DETECTION_TRUE_DEBOUNCE_MS = 250L
    internal const val SURFACE_DETECTION_FALSE_GRACE_MS = 900L
    internal const val PLACEMENT_READY_TRUE_DEBOUNCE_MS = 120L
    internal const val PLACEMENT_READY_FALSE_GRACE_MS = 250L
    /**
     * These defaults seed the mutable fields trackingDiagnosticGapMs and
     * trackingDiagnosticRecentMotionWindowMs, so the constants remain available as the reset
     * values after those fields change.
     */
    private const val TRACKING_DIAGNOSTIC_GAP_MS_DEFAULT = 1_800L
    private const val TRACKING_DIAGNOSTIC_RECENT_MOTION_WINDOW_MS_DEFAULT = 2_800L
    /**
     * The starting value of instantPlacementApproximateDistanceMeters, in meters.
     */
    private const val INSTANT_PLACEMENT_APPROXIMATE_DISTANCE_METERS_DEFAULT = 2.0f

    private var config: PIKDConfig? = null
    var delegate: PIKDARDelegate? = null
    /**
     * A linked set keeps listeners in registration order, and adding an equal listener a second
     * time has no effect.
     */
    private val sessionStateListeners = linkedSetOf<SessionStateListener>()
    /**
     * Starts as NOT_INITIALIZED. A failure reported by the AR manager moves it to ERROR through
     * setSessionState.
     */
    private var sessionState: PIKDSessionState = PIKDSessionState.NOT_INITIALIZED

    private var placementModeActive: Boolean = false
    private var pendingPlacementAssetId: String? = null
    internal var lastPlacementReadyState: Boolean = false
    internal var lastRawPlacementReadyState: Boolean = false
    private var lastPlacementReadyTransitionAtMs: Long = 0L
    internal var pendingPlacementReadyTrueJob: Job? = null
    internal var pendingPlacementReadyFalseJob: Job? = null
    private var lastTrackingFailureReason: String? = null
    private var lastPlacementReadyTrueAtMs: Long = 0L
    private var lastPlacementReadyFalseAtMs: Long = 0L
    private var placementGapStartedAtMs: Long = 0L
    private var trackingDiagnosticsLastReason: String? = null
    private var trackingDiagnosticsLastIsLimited: Boolean = false
    private var trackingDiagnosticsLastPlacementReady: Boolean = false
    private var trackingDiagnosticsLastSurfaceDetected: Boolean = false
    private var trackingDiagnosticsHasSnapshot: Boolean = false
    private var trackingDiagnosticGapMs: Long = TRACKING_DIAGNOSTIC_GAP_MS_DEFAULT
    private var trackingDiagnosticRecentMotionWindowMs: Long = TRACKING_DIAGNOSTIC_RECENT_MOTION_WINDOW_MS_DEFAULT
    private var enableInstantPlacementFallback: Boolean = true

    private var instantPlacementApproximateDistanceMeters: Float = INSTANT_PLACEMENT_APPROXIMATE_DISTANCE_METERS_DEFAULT

    private var surfaceDetectionEnabled: Boolean = true

    private var benchmarkSessionStartAtMs: Long = 0L
    private var benchmarkLoggedFirstRawPlane: Boolean = false
    private var benchmarkLoggedFirstStableSurface: Boolean = false
    private var benchmarkLoggedFirstPlacementReady: Boolean = false
    private var benchmarkLoggedFirstPlacement: Boolean = false

    /**
     * Reading any of these lateinit fields before assignment throws
     * UninitializedPropertyAccessException. The delegate callbacks below use geoAnchorManager and
     * navigationManager, so both must be set before the adapters can receive events.
     */
    @SuppressLint("StaticFieldLeak")
    internal lateinit var appContext: Context
    /**
     * Unlike the lateinit managers, these two are built eagerly when the object is first accessed.
     */
    val sceneGraphController = SceneGraphController()
    private val sceneSessionManager = SceneSessionManager()
    private lateinit var arManager: ARManager
    private lateinit var geoAnchorManager: GeoAnchorManager
    internal lateinit var assetManager: PIKDAssetManager
    private lateinit var interactionManager: InteractionManager
    private lateinit var locationManager: LocationManager
    private lateinit var navigationManager: NavigationManager
    /**
     * This one is nullable rather than lateinit, so code that uses it can test for absence with a
     * null check instead of risking an exception.
     */
    private var gestureDetectionManager: GestureDetectionManager? = null
    private var lastGeoTrackingStatus: GeoTrackingStatusData? = null
    /**
     * All of these maps are keyed by string identifiers, and each entry is a per-asset or
     * per-instance override or setting.
     */
    private val assetPhysicsOverrides = mutableMapOf<String, PhysicsType>()
    private val assetScaleOverrides = mutableMapOf<String, Float>()
    private val assetEditableOverrides = mutableMapOf<String, Boolean>()
    private val worldPoseInstanceAssetIds = mutableMapOf<String, String>()
    private val worldTextStyles = mutableMapOf<String, WorldTextStyle>()
    private val worldTextBodies = mutableMapOf<String, String>()
    private val worldPoseOptionsById = mutableMapOf<String, WorldPoseOptions>()
    private val worldPoseUniformScales = mutableMapOf<String, Float>()
    // Tangent of half the vertical FOV; the default corresponds to a 60 deg FOV.
    private var currentTanHalfVerticalFOV: Float = 0.577f
    // Instances whose world pose has already been resolved for FOLLOW_CAMERA.
    private val worldPoseFollowResolved = mutableSetOf<String>()
    // Instance IDs for surface anchors awaiting a render confirmation.
    private val pendingSurfacePlacementRenderConfirmations = mutableSetOf<String>()
    /**
     * Animation commands waiting to be applied, at most one per string key.
     */
    private val pendingAnimationCommands = mutableMapOf<String, SceneGraphController.AnimationCommand>()
    internal var physicsRuntime: PhysicsRuntime? = null
    /**
     * The most recent ARCore frame, or null if none has been stored.
     */
    private var latestFrame: Frame? = null
    private var viewportWidthPx: Int = 0
    private var viewportHeightPx: Int = 0
    internal var lastPhysicsTickTimestampNs: Long = 0L
    internal var lastSurfaceDetectedState: Boolean = false
    internal var lastStableSurfaceDetectedState: Boolean = false
    private var lastStableSurfaceTransitionAtMs: Long = 0L
    internal var lastHorizontalTrackingCount: Int = 0
    internal var pendingSurfaceStableTrueJob: Job? = null
    internal var pendingSurfaceStableFalseJob: Job? = null
    private val anchorScaleOverrides = mutableMapOf<String, Float>()
    @Volatile private var lightingConfig = LightingConfig()

    private var lastNavigationState: NavigationState = NavigationState.IDLE
    private var isSetup: Boolean = false
    /**
     * Coroutines in this scope run on the main thread. SupervisorJob ensures a failing child
     * coroutine does not cancel the scope or its other children.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val arManagerDelegate = object : ARManagerDelegateAdapter() {
        override fun arManagerDidFail(error: PIKDError) {
            setSessionState(PIKDSessionState.ERROR)
            delegate?.didEncounterError(error)
        }

        // Covers all three ARCore tracking states, but only logs them. No SDK state changes here.
        override fun arManagerDidUpdateTrackingState(state: TrackingState) {
            when (state) {
                TrackingState.TRACKING -> println("[PIKDARSDK] AR tracking normal")
                TrackingState.PAUSED -> println("[PIKDARSDK] AR tracking paused")
                TrackingState.STOPPED -> println("[PIKDARSDK] AR tracking not available")
            }
        }

        // A newly added anchor goes through the same geoAnchorManager path as an update.
        override fun arManagerDidAddAnchor(anchor: com.google.ar.core.Anchor) {
            geoAnchorManager.handleAnchorUpdate(anchor)
        }

        override fun arManagerDidUpdateAnchor(anchor: com.google.ar.core.Anchor) {
            geoAnchorManager.handleAnchorUpdate(anchor)
            // Maps the ARCore anchor back to its PIKDAnchor, then checks whether that anchor backs
            // a navigation waypoint. If either lookup returns null, the delegate is not notified.
            geoAnchorManager.getAnchor(anchor)?.let { pikd ->
                navigationManager.getWaypointByAnchorId(pikd.id)?.let { (wp, idx) ->
                    delegate?.navigationDidUpdateWaypointSpatial(wp, idx)
                }
            }
        }

        // Caches the latest status before forwarding it, so the most recent status is kept even
        // while the managers below are handling it.
        override fun arManagerDidUpdateGeoTrackingStatus(status: GeoTrackingStatusData) {
            lastGeoTrackingStatus = status
            geoAnchorManager.updateGeoTrackingStatus(status)
            navigationManager.handleGeoTrackingStatusUpdate(status)
            // An UNUSABLE tier selects MAP_FALLBACK, and every other tier selects AR_VPS. The mode
            // is emitted on each status update, not only when the tier changes.
            val navigationMode = if (status.tier == GeoTrackingTier.UNUSABLE) {
                NavigationMode.MAP_FALLBACK
            } else {
                NavigationMode.AR_VPS
            }
            emitNavigationMode(navigationMode)
            // The delegate is told last, after the geo-anchor and navigation managers have seen
            // the new status.
            delegate?.geoTrackingStatusDidChange(status)
        }
    }

    private val geoAnchorManagerDelegate = object : GeoAnchorManagerDelegateAdapter() {
        override fun geoAnchorManagerDidResolveAnchor(manager: GeoAnchorManager, anchor: PIKDAnchor) {
            // Content is attached before the waypoint notification, so the anchor's content is
            // already requested when the delegate hears about the waypoint.
            attachContent(anchor)
            navigationManager.getWaypointByAnchorId(anchor.id)?.let { (wp, idx) ->
                delegate?.navigationDidUpdateWaypointSpatial(wp, idx)
            }
        }

        override fun geoAnchorManagerDidFailToResolveAnchor(manager: GeoAnchorManager, anchor: PIKDAnchor) {
            println("[PIKDARSDK] Failed to resolve anchor: ${anchor.name}")
            // The anchor is marked FAILED and its content detached before the error reaches the
            // delegate.
            anchor.contentState = AnchorContentState.FAILED
            detachContent(anchor.id)
            delegate?.didEncounterError(PIKDError.AnchorResolveFailed)
        }

        override fun geoAnchorManagerDidRemoveAnchor(manager: GeoAnchorManager, anchor: PIKDAnchor) {
            println("[PIKDARSDK] Anchor removed: ${anchor.name}")
            // A removed anchor is marked REMOVED and its content detached, but no error is
            // reported, unlike a failed resolve.
            anchor.contentState = AnchorContentState.REMOVED
            detachContent(anchor.id)
        }

        // Range entry and exit events are passed straight through to the delegate, with no
        // SDK-side state change.
        override fun geoAnchorManagerDidEnterRange(manager: GeoAnchorManager, anchor: PIKDAnchor) {
            delegate?.didEnterAnchorRange(anchor)
        }

        override fun geoAnchorManagerDidExitRange(manager: GeoAnchorManager, anchor: PIKDAnchor) {
            delegate?.didExitAnchorRange(anchor)
        }
    }

    /*
     * A process-wide facade that builds the AR, geo-anchor, asset, interaction, location and
     * navigation managers once from a Context, connects each manager's callbacks to a private handler
     * object, and forwards those events to a single host PIKDARDelegate. Location fixes go from
     * LocationManager to both GeoAnchorManager and NavigationManager. Interaction, asset and
     * navigation events reach the host after light work here: reward checks, scale clamping,
     * average-speed math and tracking of the previous navigation state. Session state changes go to a
     * separate set of listeners. The managers are lateinit, so setupManagers must run before any code
     * that touches them.
     */

    fun getSessionState(): PIKDSessionState = sessionState
    /**
     * Stores the new state, then notifies every registered listener in turn. Listener failures are
     * logged and do not stop delivery to the rest.
     */
    internal fun setSessionState(value: PIKDSessionState) {
        sessionState = value
        // Copies the set under the lock and iterates the copy outside it. A listener can therefore
        // add or remove listeners during the callback without a ConcurrentModificationException,
        // and callbacks never run while the lock is held.
        synchronized(sessionStateListeners) {
            sessionStateListeners.toList()
        }.forEach { listener ->
            try {
                listener.onSessionStateChanged(value)
            } catch (e: Exception) {
                Log.e("PIKDARSDK", "Session state listener threw exception", e)
            }
        }
    }

    /**
     * Creates the core managers and wires their delegates; runs only once.
     */
    private fun setupManagers(context: Context) {
        // Makes repeat calls no-ops, so only the first Context passed is kept and later contexts
        // are ignored.
        if (isSetup) return

        // The context is stored as given and is also handed to the manager constructors.
        appContext = context

        // Initialize managers with context
        arManager = ARManager(context)
        geoAnchorManager = GeoAnchorManager()
        assetManager = PIKDAssetManager(context)
        interactionManager = InteractionManager()
        locationManager = LocationManager(context)
        // NavigationManager gets its own persistence manager, built from the same context.
        navigationManager = NavigationManager(
            persistenceManager = NavigationPersistenceManager(context)
        )

        // Setup delegate chains
        setupDelegateChain()

        // The flag is set only after every manager is built and wired. If a constructor or the
        // wiring throws, the flag stays false and the next call starts over.
        isSetup = true
    }

    /**
     * Builds the physics runtime and wires its contact listener.
     */
    private fun makePhysicsRuntime(): PhysicsRuntime =
        HandRolledPhysicsRuntime().also { runtime ->
            runtime.setContactListener { contact: PhysicsContact ->
                onPhysicsContact(contact)
            }
        }

    /**
     * Set up the delegate chain between modules
     */
    private fun setupDelegateChain() {
        // AR Manager delegate
        arManager.delegate = arManagerDelegate
        // GeoAnchorManager queries the ARManager directly
        geoAnchorManager.setARManager(arManager)
        // The ARManager reference is handed to GeoAnchorManager before its delegate is attached.
        geoAnchorManager.delegate = geoAnchorManagerDelegate

        // Asset Manager delegate
        assetManager.delegate = assetManagerDelegate

        // Interaction Manager delegate
        interactionManager.delegate = interactionManagerDelegate

        // Location Manager delegate
        locationManager.delegate = locationManagerDelegate

        // Navigation Manager delegate
        navigationManager.delegate = navigationManagerDelegate

        // Connect NavigationManager with GeoAnchorManager and LocationManager
        navigationManager.setManagers(geoAnchorManager, locationManager)
    }

    // =========================================================================
    // MARK: - InteractionManagerDelegate
    // =========================================================================

    private val interactionManagerDelegate = object : InteractionManagerDelegateAdapter() {
        // Reports the gesture as successful first, then separately checks whether the reward
        // counts as a collection.
        override fun interactionManagerDidTriggerInteraction(
            manager: InteractionManager,
            anchorId: String,
            gesture: GestureType,
            reward: Reward
        ) {
            Log.d("PIKDARSDK", "[INTERACTION] interactionManagerDidTriggerInteraction - anchorId: $anchorId, gesture: ${gesture.name}, reward points: ${reward.points}")

            // Forward to delegate
            Log.d("PIKDARSDK", "[INTERACTION] Calling delegate.didTriggerInteraction with success=true")
            // The anchor id is passed in the slot that PIKDARDelegate names assetId, so hosts
            // receive an anchor id here.
            delegate?.didTriggerInteraction(anchorId, gesture, true)

            // If asset collected, notify
            val anchor = geoAnchorManager.getAnchor(anchorId)
            // Any one of positive points, an asset id or a badge id counts as a reward. For
            // example, points 0 with badgeId "b" still notifies. An unknown anchor suppresses the
            // collection callback even when a reward exists.
            if (anchor != null && (reward.points > 0 || reward.assetId != null || reward.badgeId != null)) {
                Log.d("PIKDARSDK", "[INTERACTION] Asset has reward, notifying collection")
                delegate?.didCollectAsset(anchor.assetId, reward)
            }
        }

        // The host still gets a didTriggerInteraction call, with successful set to false and a
        // best-guess gesture.
        override fun interactionManagerDidFailInteraction(
            manager: InteractionManager,
            anchorId: String,
            reason: String
        ) {
            println("[PIKDARSDK] Interaction failed for anchor $anchorId: $reason")
            // Forward failure to delegate
            val anchor = geoAnchorManager.getAnchor(anchorId)
            // Uses the anchor's required gesture. It falls back to TAP when the anchor is unknown
            // or has no rule.
            val gesture = anchor?.interactionRules?.requiredGesture ?: GestureType.TAP
            delegate?.didTriggerInteraction(anchorId, gesture, false)
        }

        // The gesture multiplier is the largest component of scale, 1.0 for an empty array, and
        // never below 0.1. For example, [0.02, 0.5, 0.3] gives 0.5, while [0.01, 0.02] gives 0.1.
        override fun interactionManagerDidUpdateScale(
            manager: InteractionManager,
            anchorId: String,
            scale: FloatArray
        ) {
            // Scale the anchor by the asset's base scale times the gesture multiplier, clamped.
            val multiplier = (scale.maxOrNull() ?: 1.0f).coerceAtLeast(0.1f)
            // Silently ignores scale updates for unknown anchors, anchors without an asset, or
            // assets the asset manager does not hold.
            val anchor = geoAnchorManager.getAnchor(anchorId) ?: return
            val asset = anchor.assetId.let { assetManager.getAsset(it) } ?: return
            val baseScale = computeBaseScale(asset)
            // The result is clamped to 0.05..15. For example, a base scale of 2 with multiplier
            // 0.5 gives 1.0, and a base of 20 with multiplier 1.0 is capped at 15.
            val finalScale = (baseScale * multiplier).coerceIn(0.05f, 15f)
            updateAnchorScale(anchorId, finalScale)
        }
    }

    // =========================================================================
    // MARK: - NavigationManagerDelegate
    // =========================================================================

    private val navigationManagerDelegate = object : NavigationManagerDelegate {
        // Seeds lastNavigationState from the starting route, so the first later state change
        // reports the correct previous state.
        override fun navigationManagerDidStartRoute(manager: NavigationManager, route: PIKDNavigationPath) {
            lastNavigationState = route.state
            // startNavigation has already broadcast AR_VPS; a map fallback reaches the host through
            // navigationManagerDidChangeMode before navigationDidStart.
            delegate?.navigationDidStart(route)
        }

        // Pure pass-through. No filtering or throttling happens here.
        override fun navigationManagerDidUpdateProgress(manager: NavigationManager, progress: PIKDNavigationProgress) {
            delegate?.navigationDidUpdateProgress(progress)
        }

        override fun navigationManagerDidUpdateWaypoint(
            manager: NavigationManager,
            waypoint: PIKDNavigationWaypoint,
            index: Int,
            previousState: WaypointState
        ) {
            delegate?.navigationDidUpdateWaypoint(waypoint, index, previousState)
        }

        override fun navigationManagerDidReachWaypoint(
            manager: NavigationManager,
            waypoint: PIKDNavigationWaypoint,
            index: Int,
            totalWaypoints: Int,
            timeToReach: Long?
        ) {
            delegate?.navigationDidReachWaypoint(waypoint, index, totalWaypoints, timeToReach)
        }

        override fun navigationManagerDidCompleteRoute(manager: NavigationManager, route: PIKDNavigationPath) {
            // Duration is treated as milliseconds and average speed as distance per second. For
            // example, 1200 over 600000 ms is 1200 / 600 = 2.0. A missing or zero duration yields
            // 0.0, which avoids a division by zero.
            val duration = route.duration ?: 0L
            val distance = route.completedDistance
            val avgSpeed = if (duration > 0) distance / (duration / 1000.0) else 0.0
            delegate?.navigationDidComplete(route, duration, distance, avgSpeed)
        }

        override fun navigationManagerDidArriveDestination(manager: NavigationManager, route: PIKDNavigationPath) {
            delegate?.navigationDidArrive(route)
        }

        override fun navigationManagerDidFailWithError(manager: NavigationManager, error: PIKDError) {
            // The route id is read from the manager at failure time. It is null when no route is
            // active.
            val routeId = manager.activeRoute?.id
            delegate?.navigationDidFail(routeId, error)
        }

        override fun navigationManagerDidChangeState(manager: NavigationManager, state: NavigationState) {
            // The previous state is read before the host is called and the new one is stored
            // afterwards. The host therefore sees old then new, for example IDLE then the started
            // state.
            val previousState = lastNavigationState
            delegate?.navigationStateDidChange(previousState, state)
            lastNavigationState = state
        }

        override fun navigationManagerDidChangeMode(manager: NavigationManager, mode: NavigationMode) {
            // Forward each navigation mode change to the host.
            emitNavigationMode(mode)
        }

        override fun navigationManagerDidAddWaypointAnchor(
            manager: NavigationManager,
            anchorId: String,
            waypoint: PIKDNavigationWaypoint,
            waypointIndex: Int,
            routeId: String
        ) {
            delegate?.navigationDidAddWaypointAnchor(anchorId, waypoint, waypointIndex, routeId)
        }

    }

    // =========================================================================
    // MARK: - LocationManagerDelegate
    // =========================================================================

    private val locationManagerDelegate = object : LocationManagerDelegateAdapter() {
        // Each fix goes to GeoAnchorManager first and then NavigationManager, on the calling
        // thread, with no filtering.
        override fun locationManagerDidUpdateLocation(manager: LocationManager, location: Location) {
            // Forward location to GeoAnchorManager
            geoAnchorManager.updateUserLocation(location)

            // Forward to NavigationManager
            navigationManager.updateLocation(location)
        }
    }


    // =========================================================================
    // MARK: - AssetManagerDelegate
    // =========================================================================

    private val assetManagerDelegate = object : PIKDAssetManagerDelegate {
        // The asset callbacks map one to one onto the host delegate, without the manager argument.
        override fun assetManagerDidStartLoadingAsset(manager: PIKDAssetManager, url: Uri, assetId: String) {
            delegate?.didStartLoadingAsset(url, assetId)
        }

        override fun assetManagerDidUpdateProgress(manager: PIKDAssetManager, assetId: String, progress: Double) {
            delegate?.didUpdateAssetLoadingProgress(assetId, progress)
        }

        override fun assetManagerDidLoadAsset(manager: PIKDAssetManager, asset: PIKDAsset) {
            delegate?.didLoadAsset(asset)
        }

        override fun assetManagerDidFailToLoadAsset(manager: PIKDAssetManager, assetId: String, error: PIKDError) {
            delegate?.didFailToLoadAsset(assetId, error)
        }
    }


    /*
     * Acts as a process-wide singleton that owns the AR subsystem managers and drives the SDK
     * lifecycle. initialize validates and stores a config, builds and configures each manager, and
     * moves the session state to INITIALIZED. startARSession, pauseARSession and stopARSession then
     * accept only certain states. Per-frame work enters through handleSceneSessionUpdated, which feeds
     * the frame to the session managers, runs surface and tracking updates only while RUNNING, and
     * then advances physics, world-pose updates and gesture detection. The world-pose maps and
     * placement flags hold per-session state that stopARSession clears, and the lateinit managers
     * exist only after initialize has run.
     */
    /**
     * Validation runs before any manager is touched. Inside the try, any exception moves the state
     * to ERROR. A PIKDError is rethrown as is and anything else becomes InvalidConfiguration, so
     * callers only ever see PIKDError. Calling it again reconfigures the SDK.
     */
    @Throws(PIKDError::class)
    fun initialize(context: Context, config: PIKDConfig) {
        Log.d("PIKDARSDK", "initialize() called with config: userId=${config.userId}")

        // Validate configuration
        if (!config.isValid()) {
            Log.e("PIKDARSDK", "Configuration is invalid")
            // Thrown before the try block, so the session state is left unchanged.
            throw PIKDError.InvalidConfiguration
        }

        try {
            // Setup managers
            Log.d("PIKDARSDK", "Setting up managers...")
            // Must precede the configure calls because the lateinit managers are created here.
            // Passing the application context avoids holding a reference to an Activity.
            setupManagers(context.applicationContext)
            Log.d("PIKDARSDK", "Managers setup complete")

            // Store configuration
            this.config = config
            lightingConfig = config.lighting.normalize()
            sceneGraphController.lightingConfig.value = lightingConfig
            // coerceIn clamps out-of-range input; for example, 200 becomes 500 and 30000 becomes
            // 10000.
            trackingDiagnosticGapMs = config.trackingDiagnostics.missingPlacementGapMs.coerceIn(500L, 10_000L)
            trackingDiagnosticRecentMotionWindowMs = config.trackingDiagnostics.recentMotionWindowMs.coerceIn(500L, 10_000L)
            enableInstantPlacementFallback = config.androidPlacement.enableInstantPlacementFallback
            surfaceDetectionEnabled = config.surfaceDetection.enabled
            instantPlacementApproximateDistanceMeters =
                config.androidPlacement.instantPlacementApproximateDistanceMeters.coerceIn(0.2f, 10f)

            // Configure managers with new config
            Log.d("PIKDARSDK", "Configuring managers...")
            arManager.configure(config)
            geoAnchorManager.configure(config)
            assetManager.configure(config)
            interactionManager.configure(config)
            navigationManager.configure(config)

            // Any earlier runtime is destroyed before the replacement is assigned, so repeated
            // initialize calls do not leave two runtimes alive.
            physicsRuntime?.destroy()
            physicsRuntime = if (config.enablePhysics) makePhysicsRuntime() else null
            lastPhysicsTickTimestampNs = 0L

            gestureDetectionManager?.destroy()
            gestureDetectionManager = if (config.gestureDetection.enabled) {
                // sessionStateProvider is a lambda, so gesture detection reads the current sessionState on
                // each call rather than the value at construction.
                GestureDetectionManager(
                    context = context.applicationContext,
                    config = config.gestureDetection,
                    sessionStateProvider = { sessionState },
                    eventEmitter = { onGestureEvent(it) },
                    errorEmitter = { onGestureError(it) },
                )
            } else {
                null
            }

            lastNavigationState = NavigationState.IDLE
            // Navigation is reset to IDLE and the AR_VPS mode is emitted on every initialize.
            emitNavigationMode(NavigationMode.AR_VPS)

            // The state becomes INITIALIZED only after every manager is configured, so
            // startARSession cannot proceed against a half-configured SDK.
            Log.d("PIKDARSDK", "Managers configured")

            // Update state
            setSessionState(PIKDSessionState.INITIALIZED)
            Log.d("PIKDARSDK", "Session state set to: $sessionState")

            // Notify delegate
            delegate?.didInitialize()
            Log.d("PIKDARSDK", "Initialization complete")

        } catch (e: Exception) {
            Log.e("PIKDARSDK", "Failed to initialize SDK: ${e.message}", e)
            setSessionState(PIKDSessionState.ERROR)
            // A failure from any step, including setupManagers or configure, lands here after the
            // state has already been set to ERROR.
            if (e is PIKDError) {
                throw e
            } else {
                throw PIKDError.InvalidConfiguration
            }
        }
    }

    /**
     * Errors are reported to both the delegate and the completion. On success reportSessionStart
     * sets RUNNING before the completion runs.
     */
    fun startARSession(
        activity: Activity,
        completion: ((Result<Unit>) -> Unit)? = null
    ) {
        Log.d("PIKDARSDK", "startARSession() called. Current state: $sessionState")
        // Validate state
        if (sessionState != PIKDSessionState.INITIALIZED &&
            sessionState != PIKDSessionState.PAUSED &&
            sessionState != PIKDSessionState.STOPPED) {
            // For example, a call while RUNNING or before initialize ends here with InvalidState.
            Log.e("PIKDARSDK", "Cannot start AR session - invalid state: $sessionState (expected INITIALIZED, PAUSED, or STOPPED)")
             val error = PIKDError.InvalidState
            delegate?.didEncounterError(error)
            completion?.invoke(Result.failure(error))
            return
        }

        // The permission check runs only after the state check, so a wrong state is reported
        // before any missing permission.
        validateSessionPermissions(activity)?.let { error ->
            Log.w("PIKDARSDK", "Cannot start AR session - missing required permission: ${error.message}")
            delegate?.didEncounterError(error)
            completion?.invoke(Result.failure(error))
            return
        }

        // Geospatial is always off here. handleSceneSessionCreated turns it on afterwards when
        // navigation is enabled.
        Log.d("PIKDARSDK", "Starting AR session (basic mode - Geospatial will be enabled on-demand)...")
        // Start AR session - Geospatial mode will be enabled on-demand when needed
        arManager.startSession(
            activity = activity,
            enableGeoTracking = false
        ) { result ->
            // reportSessionStart sets RUNNING (or ERROR), then onArSessionStarted tells the delegate
            // and invokes the completion once.
            scope.launch {
                reportSessionStart(result) { started -> onArSessionStarted({ completion?.invoke(it) }, started) }
            }
        }
    }

    /**
     * A null config, as before initialize, yields false.
     */
    internal fun shouldEnableGeospatialOnSessionStart(): Boolean {
        return config?.enableNavigation ?: false
    }

    /**
     * Camera is checked first, so with both permissions missing the result is MissingPermissions.
     * locationManager is read only when config is non-null, which means setupManagers has already
     * run.
     */
    fun validateSessionPermissions(context: Context): PIKDError? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return PIKDError.MissingPermissions
        }

        // When Geospatial is enabled at session start, location access is required as well.
        if (shouldEnableGeospatialOnSessionStart() && !locationManager.hasAnyLocationPermission) {
            return PIKDError.LocationPermissionDenied
        }

        return null
    }

    /**
     * Does nothing unless RUNNING, so repeated calls are harmless.
     */
    fun pauseARSession() {
        if (sessionState != PIKDSessionState.RUNNING) {
            return
        }

        arManager.pauseSession()
        latestFrame = null
        physicsRuntime?.stop()
        setSessionState(PIKDSessionState.PAUSED)
        delegate?.didPauseSession()
    }

    /**
     * Has no state guard, but it reads lateinit managers and so requires initialize. Navigation,
     * scene content and per-session maps are cleared before the anchors are removed and the AR
     * session is stopped.
     */
    fun stopARSession() {
        navigationManager.stopNavigation()
        sceneGraphController.clear()
        interactionManager.reset()
        assetManager.resetActiveInstances()
        placementModeActive = false
        pendingPlacementAssetId = null
        pendingSurfacePlacementRenderConfirmations.clear()
        worldPoseInstanceAssetIds.clear()
        worldTextBodies.clear()
        worldTextStyles.clear()
        worldPoseOptionsById.clear()
        worldPoseUniformScales.clear()
        worldPoseFollowResolved.clear()
        physicsRuntime?.destroy()
        // A fresh runtime is built so that the next startARSession begins with empty physics
        // state.
        physicsRuntime = if (config?.enablePhysics == true) makePhysicsRuntime() else null
        lastPhysicsTickTimestampNs = 0L
        latestFrame = null
        geoAnchorManager.removeAllAnchors()
        arManager.stopSession()
        resetSurfaceDetectionState(emitInitialState = false)
        // STOPPED lets startARSession be called again without re-initializing.
        setSessionState(PIKDSessionState.STOPPED)
        lastGeoTrackingStatus = null
        delegate?.didStopSession()
    }

    /**
     * Returns false instead of throwing when initialize has not run.
     */
    internal fun isARSessionActive(): Boolean = ::arManager.isInitialized && arManager.isSessionActive()

    internal fun handleCameraFrame(frame: Frame) {
        gestureDetectionManager?.processFrame(frame)
    }

    /**
     * Hands the fix to LocationManager, whose delegate forwards it once to GeoAnchorManager and
     * NavigationManager. Requires initialize.
     */
    fun updateLocation(location: Location) {
        locationManager.updateLocation(location)
    }

    val version: String
        get() = VERSION

    fun addSessionStateListener(listener: SessionStateListener) {
        synchronized(sessionStateListeners) {
            sessionStateListeners.add(listener)
        }
    }

    fun removeSessionStateListener(listener: SessionStateListener) {
        synchronized(sessionStateListeners) {
            sessionStateListeners.remove(listener)
        }
    }

    /**
     * Throws before initialize, because arManager is lateinit.
     */
    fun getSharedSession(): Session? = arManager.session

    /**
     * Both managers receive the same session. Enabling Geospatial is asynchronous, and a failure
     * is only logged and reported to the delegate, so the session keeps running without it.
     */
    internal fun handleSceneSessionCreated(session: Session) {
        sceneSessionManager.updateSession(session)
        arManager.updateSession(session)
        if (shouldEnableGeospatialOnSessionStart() && !arManager.isGeospatialEnabled()) {
            arManager.enableGeospatialMode { result ->
                result.fold(
                    onSuccess = {
                        Log.d("PIKDARSDK", "Geospatial mode enabled during SceneView session creation")
                    },
                    onFailure = { error ->
                        Log.w("PIKDARSDK", "Failed to enable Geospatial during SceneView session creation: ${error.message}")
                        if (error is PIKDError) delegate?.didEncounterError(error)
                    }
                )
            }
        }
    }

    /**
     * The session and frame are recorded first. The surface, placement and diagnostic updates need
     * RUNNING, while FOV, physics, world-pose and gesture work runs on every frame regardless of
     * state.
     */
    internal fun handleSceneSessionUpdated(session: Session, frame: Frame) {
        sceneSessionManager.updateSession(session)
        sceneSessionManager.processFrame(frame)
        latestFrame = frame
        arManager.updateFrame(frame)
        if (sessionState == PIKDSessionState.RUNNING) {
            if (surfaceDetectionEnabled) {
                updateSurfaceDetectionState(session)
                updatePlacementReadyState(frame)
            }
            emitTrackingDiagnosticsIfChanged()
        }
        // Recomputed on each frame before applyWorldPosePerFrameUpdates, which runs two steps
        // later.
        currentTanHalfVerticalFOV = computeTanHalfVerticalFOV(frame)
        syncPhysicsRuntime(frame)
        applyWorldPosePerFrameUpdates(frame)
        handleCameraFrame(frame)
    }


    /*
     * Keeps the AR session's per-frame state in one singleton and turns ARCore frames into scene
     * updates. Physics-driven instances get their position and rotation from the physics runtime.
     * Other world-pose instances can follow an anchor, turn toward the camera, and rescale so their
     * on-screen size stays the same. Each update reads a spec from the SceneGraphController, copies it
     * with new values and upserts it. Surface and placement readiness live in paired raw and stable
     * flags with pending jobs, all of which a session reset clears.
     */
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
                    existing.copy(
                        position = newPos ?: existing.position,
                        rotation = newRot ?: existing.rotation,
                        scaleToUnits = newScale ?: existing.scaleToUnits
                    )
                }
                is SceneGraphController.RenderableSpec.TextRenderableSpec -> {
                    existing.copy(
                        position = newPos ?: existing.position,
                        rotation = newRot ?: existing.rotation,
                        scaleToUnits = newScale ?: existing.scaleToUnits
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
            Log.d("PIKDARSDK", "[TrackingDiagnostics] reason=${reason ?: "NONE"} placementReady=$lastPlacementReadyState stableSurface=$lastStableSurfaceDetectedState")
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


    /*
     * Keeps one shared SDK state that turns ARCore frame and scene events into callbacks on the
     * delegate. Raw per-frame flags for surface detection and center placement readiness are only
     * recorded at first. A change is published from a coroutine on the main dispatcher, which a
     * reversal of the raw flag cancels before it runs. Each published change updates the placement gap
     * clock, then pushes a tracking diagnostics snapshot and, in debug mode, a one-time benchmark log
     * line. Node taps and gesture transforms are mapped to a target id and passed to the interaction
     * manager and the delegate.
     */
    private const val TAG = "PIKDARSDK"
    /**
     * A rising raw value cancels any queued fall and queues one rise only if the published state
     * is false; a falling value does the reverse. If raw flips true then false before the queued
     * job's delay ends, the job is cancelled and nothing is published.
     */
    private fun updateStableSurfaceDetectionState(rawIsDetected: Boolean, horizontalTrackingCount: Int) {
        if (rawIsDetected) {
            pendingSurfaceStableFalseJob?.cancel()
            pendingSurfaceStableFalseJob = null
            if (!lastStableSurfaceDetectedState && pendingSurfaceStableTrueJob == null) {
                pendingSurfaceStableTrueJob = scope.launch {
                    // The count captured here is the one from the frame that scheduled the rise.
                    stableSurfaceTrueDebounce(horizontalTrackingCount)
                }
            }
        } else {
            pendingSurfaceStableTrueJob?.cancel()
            pendingSurfaceStableTrueJob = null
            if (lastStableSurfaceDetectedState && pendingSurfaceStableFalseJob == null) {
                pendingSurfaceStableFalseJob = scope.launch {
                    // A fall always reports raw as false and a count of zero.
                    stableSurfaceFalseGraceTimeout()
                }
            }
        }
    }

    internal fun emitStableSurfaceDetectionState(
        isDetected: Boolean,
        rawIsDetected: Boolean,
        horizontalTrackingCount: Int,
        reason: String
    ) {
        // Guards against duplicate emits, so a queued job that finds the state already matching
        // does nothing.
        if (isDetected == lastStableSurfaceDetectedState) return
        val now = SystemClock.elapsedRealtime()
        // Time spent in the previous state; the very first transition reports 0. Example: last
        // change at 10_000 ms and now 12_500 ms gives holdMs 2_500.
        val holdMs = if (lastStableSurfaceTransitionAtMs == 0L) 0L else now - lastStableSurfaceTransitionAtMs
        lastStableSurfaceTransitionAtMs = now
        lastStableSurfaceDetectedState = isDetected

        if (config?.debugMode == true) {
            Log.d(
                TAG,
                "[SurfaceDetection][Stable] state changed -> $isDetected raw=$rawIsDetected count=$horizontalTrackingCount reason=$reason holdMs=$holdMs"
            )
        }
        delegate?.didUpdateStableSurfaceDetectionState(isDetected, rawIsDetected, horizontalTrackingCount, reason, holdMs)

        // Losing the surface stops gap timing; gaining it while placement is not ready starts the
        // gap clock unless it is already running.
        if (!isDetected) {
            placementGapStartedAtMs = 0L
        } else if (!lastPlacementReadyState && placementGapStartedAtMs == 0L) {
            placementGapStartedAtMs = now
        }
        // Forced so the delegate gets a fresh snapshot on every surface transition even if the
        // diagnostic fields match.
        emitTrackingDiagnosticsIfChanged(true)

        if (isDetected) {
            logBenchmarkMilestoneOnce("FIRST_STABLE_SURFACE")
        }
    }

    private fun updatePlacementReadyState(frame: Frame) {
        // The raw value is stored first so that queued jobs read the latest frame's result when
        // they run.
        val rawIsReady = sceneSessionManager.hasCenterPlaneHit(frame)
        lastRawPlacementReadyState = rawIsReady

        if (rawIsReady) {
            pendingPlacementReadyFalseJob?.cancel()
            pendingPlacementReadyFalseJob = null
            if (!lastPlacementReadyState && pendingPlacementReadyTrueJob == null) {
                pendingPlacementReadyTrueJob = scope.launch {
                    debouncedPlacementTrue()
                }
            }
        } else {
            pendingPlacementReadyTrueJob?.cancel()
            pendingPlacementReadyTrueJob = null
            if (lastPlacementReadyState && pendingPlacementReadyFalseJob == null) {
                pendingPlacementReadyFalseJob = scope.launch {
                    debouncedPlacementFalse()
                }
            }
        }
    }

    internal fun emitPlacementReadyState(
        isReady: Boolean,
        rawIsReady: Boolean,
        horizontalTrackingCount: Int,
        reason: String
    ) {
        // Same dedup and holdMs rule as the surface path. The timestamps set below feed the motion
        // check in resolveEffectiveTrackingDiagnosticsReason.
        if (isReady == lastPlacementReadyState) return
        val now = SystemClock.elapsedRealtime()
        val holdMs = if (lastPlacementReadyTransitionAtMs == 0L) 0L else now - lastPlacementReadyTransitionAtMs
        lastPlacementReadyTransitionAtMs = now
        lastPlacementReadyState = isReady
        if (isReady) {
            lastPlacementReadyTrueAtMs = now
            placementGapStartedAtMs = 0L
        } else {
            lastPlacementReadyFalseAtMs = now
            // Losing placement starts the gap clock only while a stable surface is still
            // published.
            if (lastStableSurfaceDetectedState && placementGapStartedAtMs == 0L) {
                placementGapStartedAtMs = now
            }
        }
        if (config?.debugMode == true) {
            Log.d(
                TAG,
                "[PlacementReady] state changed -> $isReady raw=$rawIsReady count=$horizontalTrackingCount reason=$reason holdMs=$holdMs"
            )
        }
        delegate?.didUpdatePlacementReadyState(isReady, rawIsReady, horizontalTrackingCount, reason, holdMs)
        emitTrackingDiagnosticsIfChanged(true)

        if (isReady) {
            logBenchmarkMilestoneOnce("FIRST_CENTER_HIT")
        }
    }

    /**
     * Returns null, meaning not limited, unless a stable surface has lasted without placement
     * readiness for at least trackingDiagnosticGapMs. It also starts the gap clock as a side
     * effect when the clock is zero. Example: gap started at 5_000, now 7_000, so the gap is 2_000
     * ≥ 1_800. With the last true at 4_000 and the last false at 6_000, now minus 6_000 is 1_000 ≤
     * 2_800 and false ≥ true, so the result is EXCESSIVE_MOTION.
     */
    private fun resolveEffectiveTrackingDiagnosticsReason(nowMs: Long): String? {
        lastTrackingFailureReason?.let { return it }
        if (!lastStableSurfaceDetectedState) return null
        if (lastPlacementReadyState) return null
        if (placementGapStartedAtMs == 0L) {
            placementGapStartedAtMs = nowMs
            return null
        }
        val placementGapMs = nowMs - placementGapStartedAtMs
        if (placementGapMs < trackingDiagnosticGapMs) return null

        // True only if placement was once ready, was lost after that, and the loss falls within
        // the recent-motion window.
        val recentlyLostPlacement =
            lastPlacementReadyFalseAtMs > 0L &&
                lastPlacementReadyTrueAtMs > 0L &&
                nowMs - lastPlacementReadyFalseAtMs <= trackingDiagnosticRecentMotionWindowMs &&
                lastPlacementReadyFalseAtMs >= lastPlacementReadyTrueAtMs

        return if (recentlyLostPlacement) "EXCESSIVE_MOTION" else "INSUFFICIENT_FEATURES"
    }

    /**
     * Compares the current reason and flags with the last snapshot sent. With force false, the
     * delegate is called only when something differs or no snapshot exists yet. The snapshot is
     * stored before the delegate is called.
     */
    private fun emitTrackingDiagnosticsIfChanged(force: Boolean = false) {
        val nowMs = SystemClock.elapsedRealtime()
        val effectiveReason = resolveEffectiveTrackingDiagnosticsReason(nowMs)
        val isTrackingLimited = effectiveReason != null
        val placementReady = lastPlacementReadyState
        val surfaceDetected = lastStableSurfaceDetectedState

        val changed =
            !trackingDiagnosticsHasSnapshot ||
                trackingDiagnosticsLastReason != effectiveReason ||
                trackingDiagnosticsLastIsLimited != isTrackingLimited ||
                trackingDiagnosticsLastPlacementReady != placementReady ||
                trackingDiagnosticsLastSurfaceDetected != surfaceDetected

        if (!force && !changed) return

        trackingDiagnosticsHasSnapshot = true
        trackingDiagnosticsLastReason = effectiveReason
        trackingDiagnosticsLastIsLimited = isTrackingLimited
        trackingDiagnosticsLastPlacementReady = placementReady
        trackingDiagnosticsLastSurfaceDetected = surfaceDetected

        delegate?.didUpdateTrackingDiagnostics(
            effectiveReason,
            isTrackingLimited,
            placementReady,
            surfaceDetected
        )
    }

    /**
     * Sets the session start that milestone times are measured from and lets each first-time
     * milestone log again.
     */
    internal fun resetBenchmarkState() {
        benchmarkSessionStartAtMs = SystemClock.elapsedRealtime()
        benchmarkLoggedFirstRawPlane = false
        benchmarkLoggedFirstStableSurface = false
        benchmarkLoggedFirstPlacementReady = false
        benchmarkLoggedFirstPlacement = false
    }

    private fun logBenchmarkMilestoneOnce(event: String) {
        if (config?.debugMode != true) return
        // Each known event logs only once per benchmark reset; an event name not listed here skips
        // the guard and logs on every call.
        when (event) {
            "FIRST_RAW_PLANE" -> {
                if (benchmarkLoggedFirstRawPlane) return
                benchmarkLoggedFirstRawPlane = true
            }
            "FIRST_STABLE_SURFACE" -> {
                if (benchmarkLoggedFirstStableSurface) return
                benchmarkLoggedFirstStableSurface = true
            }
            "FIRST_CENTER_HIT" -> {
                if (benchmarkLoggedFirstPlacementReady) return
                benchmarkLoggedFirstPlacementReady = true
            }
            "FIRST_PLACEMENT" -> {
                if (benchmarkLoggedFirstPlacement) return
                benchmarkLoggedFirstPlacement = true
            }
        }
        logBenchmarkMilestone(event)
    }

    internal fun logBenchmarkMilestone(event: String) {
        if (config?.debugMode != true) return
        // Before any reset the start time is 0, so the elapsed time is reported as 0 rather than
        // as time since boot.
        val elapsedMs = if (benchmarkSessionStartAtMs == 0L) {
            0L
        } else {
            SystemClock.elapsedRealtime() - benchmarkSessionStartAtMs
        }
        Log.d(TAG, "[BENCHMARK] $event at +${elapsedMs}ms from SESSION_START")
    }

    internal fun handleSceneViewportChanged(width: Int, height: Int) {
        // The session manager gets the new size first; the local copies are kept beside it.
        sceneSessionManager.updateViewport(width, height)
        viewportWidthPx = width
        viewportHeightPx = height
    }

    internal fun requestCenterHitTest(completion: (Result<HitResult>) -> Unit) {
        sceneSessionManager.requestCenterHitTest(completion)
    }

    internal fun requestCenterInstantPlacementHitTest(completion: (Result<HitResult>) -> Unit) {
        // Uses the fixed approximate distance of 2 metres set above for instant placement hits.
        sceneSessionManager.requestCenterInstantPlacementHitTest(
            instantPlacementApproximateDistanceMeters,
            completion
        )
    }

    internal fun handleNodeTapped(nodeId: String) {
        Log.d(TAG, "[INTERACTION] Node tapped: nodeId=$nodeId")
        // Prefer the world-pose instance id, then the anchor id, falling back to the node id.
        val anchor = geoAnchorManager.getAnchor(nodeId)
        val targetId = if (worldPoseInstanceAssetIds.containsKey(nodeId)) {
            nodeId
        } else {
            anchor?.id ?: nodeId
        }
        Log.d(TAG, "[INTERACTION] Forwarding tap to InteractionManager for targetId: $targetId (anchor=${anchor != null})")
        interactionManager.handleNodeTap(targetId)
    }

    internal fun handleNodeTransformChanged(nodeId: String, position: FloatArray?, rotation: FloatArray?, uniformScale: Float?) {
        val anchor = geoAnchorManager.getAnchor(nodeId)
        val gestureTargetId = if (worldPoseInstanceAssetIds.containsKey(nodeId)) {
            nodeId
        } else {
            anchor?.id ?: nodeId
        }

        if (uniformScale != null) {
            // Bounds the gesture scale to between 0.05 and 15. For example, 20 becomes 15 and 0.01
            // becomes 0.05. The clamped value, not the raw one, goes to the anchor or the spec and
            // to the interaction manager.
            val clampedScale = uniformScale.coerceIn(0.05f, 15.0f)
            if (anchor != null) {
                updateAnchorScale(anchor.id, clampedScale)
            } else {
                // The lock on the override map is the same map object, so writers on other threads
                // see a consistent entry.
                synchronized(assetScaleOverrides) {
                    assetScaleOverrides[nodeId] = clampedScale
                }
                updateSpecScale(nodeId, clampedScale)
            }
            interactionManager.handleNodeScaleChanged(gestureTargetId, clampedScale)
        }

        // Nodes without a model spec stop here. Their scale has already been applied, but no move
        // is reported and the delegate is not called.
        val currentSpec = sceneGraphController.getRenderable(nodeId) as? SceneGraphController.RenderableSpec.ModelRenderableSpec ?: return
        var updatedSpec = currentSpec
        var didChangePosition = false

        if (position != null) {
            updatedSpec = updatedSpec.copy(position = position)
            didChangePosition = true
        }

        // A rotation alone still counts as a move for the interaction manager.
        if (rotation != null) {
            updatedSpec = updatedSpec.copy(rotation = rotation)
            didChangePosition = true
        }

        if (updatedSpec != currentSpec) {
            sceneGraphController.upsert(updatedSpec)
        }

        if (didChangePosition) {
            interactionManager.handleNodeMoved(gestureTargetId)
        }
        // The delegate receives the unclamped scale argument and the gesture target id, not always
        // the raw node id.
        delegate?.didUpdateNodeTransform(gestureTargetId, position, rotation, uniformScale)
    }

    /**
     * Called when a renderable node is ready; confirms a pending surface placement for that
     * asset to the delegate.
     */
    internal fun handleRenderableNodeReady(nodeId: String) {
        flushPendingAnimationCommand(nodeId)
        // Set.remove returns false when the node had no pending confirmation, so each placement is
        // confirmed at most once and unrelated nodes are ignored.
        if (!pendingSurfacePlacementRenderConfirmations.remove(nodeId)) return
        Log.d(TAG, "[SURFACE-PLACE] \u2705 Render node ready for asset '$nodeId' - emitting placement confirmation")
        delegate?.didPlaceAssetOnSurface(nodeId)
    }


    /*
     * Holds the process-wide AR state and turns public calls into work for the asset manager, the
     * scene graph and the optional physics runtime. Assets are loaded by id through the asset manager
     * and reported back through the optional delegate and a completion callback. Per-asset overrides
     * (physics, scale, editability) are keyed by asset id, while world-pose placements keep their own
     * maps keyed by instance id. Both clearing methods reset these maps and rebuild the physics
     * runtime, restarting it only while the session is RUNNING. Most methods expect config, appContext
     * and assetManager to be set first.
     */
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
            // Bundled assets are copied out of the app's assets into the cache and loaded from
            // that file (LoadAssetFromBundle.kt).
            com.seldetia.ar.loadAssetFromBundle(assetName, assetId, completion)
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
                // didLoadAsset has already reached the delegate through assetManagerDelegate.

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
            scaleToUnits = requestedScale,
            autoAnimate = asset.metadata.autoAnimate,
            editable = false,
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
                    initialPosition = position,
                    initialRotation = resolvedRotation,
                    aabbHalfExtents = halfExtents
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


    /*
     * Keeps the SDK's single shared state and exposes pose, picking and physics calls over it. The
     * state includes the session state, config, a scene graph controller, per-instance world pose
     * options and scales, an optional physics runtime, the latest AR frame and the viewport size. Pose
     * updates write copied arrays into the scene graph and record scale and options by instance id,
     * and pose reads merge those records back in. Screen rays need a nonzero viewport, a RUNNING
     * session and a tracking camera on the latest frame. Physics calls go through the runtime and turn
     * its NoOp and Failure results into PIKDError failures.
     */
    /**
     * Update the world pose of an existing model instance.
     *
     * @param instanceId Existing instance id from asset placement.
     * @param position World position in units.
     * @param rotation Optional world rotation quaternion. The current rotation is kept when omitted.
     * @param scale Optional uniform scale, clamped to 0.01..15.
     * @param options Optional world pose options stored for the instance.
     */
    fun updateAssetWorldPose(
        instanceId: String,
        position: FloatArray,
        rotation: FloatArray? = null,
        scale: Float? = null,
        options: WorldPoseOptions? = null
    ): Result<Unit> {
        // Only model renderables can be moved here, so a missing id and a text, path or marker
        // renderable all give AnchorNotFound.
        val model = sceneGraphController.getRenderable(instanceId) as? SceneGraphController.RenderableSpec.ModelRenderableSpec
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
    fun screenToWorldRay(screenX: Float, screenY: Float): Result<WorldRay?> {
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

        // The origin is the camera position, not the unprojected near point; the near point is
        // used only to find the direction.
        val rayOrigin = FloatArray(3)
        camera.pose.getTranslation(rayOrigin, 0)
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
    fun resetPhysicsBody(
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
                            scaleToUnits = scale?.coerceIn(0.01f, 15.0f) ?: existing.scaleToUnits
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
    fun setInstanceVelocity(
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
    fun wakePhysicsBody(instanceId: String): Result<Unit> {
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

    /*
     * Acts as the single app-facing entry point for AR placement and physics, holding one session's
     * config and state for the whole process. Each public call first checks the session state and
     * config flags. It then hands rendering to a SceneGraphController and physics to an optional
     * PhysicsRuntime, turning PhysicsResult outcomes into Kotlin Result values. Per-instance data
     * lives in maps keyed by instance id, which sit beside the scene graph and must be kept in step
     * with it. Physics calls need the session to be RUNNING, but wakePhysicsBodies skips that check.
     */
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
                id = instanceId,
                text = text,
                style = resolvedStyle,
                position = position.copyOf(),
                rotation = rot,
                scaleToUnits = resolvedScale,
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
     * center-screen hit, else at an instant-placement hit, else arms tap-to-place. Each branch
     * below ends with exactly one completion call.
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
            onCenterHitResult(assetId, asset, completion, result)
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

    /*
     * Singleton facade that forwards asset animation, geo anchor, navigation route and lighting calls
     * to manager objects kept in lateinit fields, so those fields must be assigned before any public
     * method runs. Anchor creation and navigation start both turn on geospatial mode when it is off.
     * Anchor creation waits for that switch before it proceeds, while navigation start does not wait.
     * Results reach callers as Result values, completion callbacks or thrown PIKDError, depending on
     * the method. Lighting settings pass through normalize, are stored in a volatile field and are
     * pushed to the scene graph controller.
     */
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
                onGeospatialEnabledForAnchor(latitude, longitude, altitude, assetId, name, completion, result)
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
            // A failure to enable geospatial mode is only logged; it never reaches the caller of
            // startNavigation.
            arManager.enableGeospatialMode { onGeospatialEnabledForNavigation(it) }
        }
        
        val result = navigationManager.startNavigation(routeId)
        // Throwing inside onFailure propagates the error out of startNavigation.
        result.onFailure { throw it as PIKDError }
        // Route just became active; broadcast AR_VPS mode (the manager reports a map fallback later).
        emitNavigationMode(NavigationMode.AR_VPS)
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
        val route = navigationManager.activeRoute
        val waypoint = route?.currentWaypoint
        val progress = navigationManager.lastProgress
        val state = route?.state ?: NavigationState.IDLE
        return PIKDNavigationSessionState(
            state = state,
            currentRoute = route,
            currentWaypoint = waypoint,
            currentProgress = progress,
            geoTrackingAccuracy = lastGeoTrackingStatus?.normalizedAccuracy
        )
    }

    fun getNavigationProgress(): PIKDNavigationProgress? = navigationManager.getProgressSnapshot()

    fun getActiveNavigationRoute(): PIKDNavigationPath? = navigationManager.activeRoute

    fun getAnchor(anchorId: String): PIKDAnchor? = geoAnchorManager.getAnchor(anchorId)

    fun getGeoTrackingStatus(): GeoTrackingStatusData? = lastGeoTrackingStatus

    fun updateLightingConfig(config: LightingConfig) {
        // The normalized value is stored first, so the getter and the scene graph receive the same
        // object.
        lightingConfig = config.normalize()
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


    /*
     * Keeps model renderables in the scene graph in line with per-asset and per-anchor overrides of
     * scale, physics type and editability. Each resolve method takes an override first and falls back
     * to asset metadata, or to true for editability. The refresh methods look up an existing spec by
     * id and upsert a copy only when a value changed, so they never create specs. Asset specs are
     * refreshed under the asset id and anchored specs under the anchor id. geoAnchorManager and
     * assetManager are lateinit and must be assigned before any of these methods run.
     */
  /**
   * Does nothing if the asset is unknown. Scale, physics and editability are pushed to the spec
   * whose id equals the asset id. Each anchor of the asset then gets only scale and physics, so
   * its editable flag stays as it was created.
   */
  private fun refreshAssetRenderables(assetId: String) {
    val asset = assetManager.getAsset(assetId) ?: return
    val scale = resolveAssetScale(asset)
    updateSpecScale(assetId, scale)
    val physics = resolveAssetPhysics(asset)
    updateSpecPhysics(assetId, physics)
    val editable = resolveAssetEditable(assetId)
    updateSpecEditable(assetId, editable)
    val anchors = geoAnchorManager.getAnchorsForAsset(assetId)
    anchors.forEach { anchor ->
      val anchorScale = resolveAssetScale(asset, anchor.id)
      updateSpecScale(anchor.id, anchorScale)
      val anchorPhysics = resolveAssetPhysics(asset)
      updateSpecPhysics(anchor.id, anchorPhysics)
    }
  }

  /**
   * Both the anchor and the asset it points to must resolve, or nothing changes.
   */
  private fun refreshAnchorRenderable(anchorId: String) {
    val anchor = geoAnchorManager.getAnchor(anchorId) ?: return
    val asset = assetManager.getAsset(anchor.assetId) ?: return
    val scale = resolveAssetScale(asset, anchorId)
    updateSpecScale(anchorId, scale)
    val physics = resolveAssetPhysics(asset)
    updateSpecPhysics(anchorId, physics)
  }

  /**
   * Returns without change when no spec has this id, when the spec is not a ModelRenderableSpec,
   * or when the value is already equal. The physics and editable variants below follow the same
   * rule.
   */
  private fun updateSpecScale(specId: String, newScale: Float) {
    val current = sceneGraphController.getRenderable(specId) as? RenderableSpec.ModelRenderableSpec ?: return
    if (current.scaleToUnits == newScale) return
    sceneGraphController.upsert(current.copy(scaleToUnits = newScale))
  }

  private fun updateSpecPhysics(specId: String, newPhysics: PhysicsType) {
    val current = sceneGraphController.getRenderable(specId) as? RenderableSpec.ModelRenderableSpec ?: return
    if (current.physicsType == newPhysics) return
    sceneGraphController.upsert(current.copy(physicsType = newPhysics))
  }

  private fun updateSpecEditable(specId: String, editable: Boolean) {
    val current = sceneGraphController.getRenderable(specId) as? RenderableSpec.ModelRenderableSpec ?: return
    if (current.editable == editable) return
    sceneGraphController.upsert(current.copy(editable = editable))
  }

  /**
   * Returns false only when the asset has no local file path; otherwise it builds a spec and
   * upserts it, replacing any spec with the same id. The stored editable flag is the caller's flag
   * ANDed with the resolved one. For example, caller true with an asset override of false gives
   * false, and any anchorId gives false.
   */
  private fun upsertModelRenderableSpec(
    specId: String,
    asset: PIKDAsset,
    position: FloatArray,
    rotation: FloatArray,
    editable: Boolean,
    anchorId: String? = null
  ): Boolean {

    val filePath = resolveRenderableFilePath(asset)
    if (filePath == null) {
      Log.e("PIKDARSDK", "[RENDERABLE] \u274c Missing local file path for assetId=${asset.id} specId=$specId localUrl=${asset.localUrl}")
      return false
    }

    val scale = resolveAssetScale(asset, anchorId)
    val physics = resolveAssetPhysics(asset)
    val allowEditable = if (anchorId != null) {
      // Anchored renderables are never editable.
      false
    } else {
      resolveAssetEditable(asset.id)
    }

    Log.d(
      "PIKDARSDK",
      "[RENDERABLE] upsert specId=$specId assetId=${asset.id} filePath=$filePath editable=${editable && allowEditable} anchorId=$anchorId scaleToUnits=$scale autoAnimate=${asset.metadata.autoAnimate} physics=${physics} animations=${asset.animationDefinitions.size} metadataScale=[${formatFloat(asset.metadata.scale.x)}, ${formatFloat(asset.metadata.scale.y)}, ${formatFloat(asset.metadata.scale.z)}] configAutoScaling=${config?.enableAutoScaling} configAssetTargetScale=${config?.assetTargetScale?.let { formatFloat(it) }}"
    )

    val spec = RenderableSpec.ModelRenderableSpec(
      id = specId,
      assetId = asset.id,
      filePath = filePath,
      position = position,
      rotation = rotation,
      scaleToUnits = scale,
      autoAnimate = asset.metadata.autoAnimate,
      editable = editable && allowEditable,
      physicsType = physics
    )

    sceneGraphController.upsert(spec)

    Log.d("PIKDARSDK", "[RENDERABLE] \u2705 Upserted model spec specId=$specId")

    return true
  }

  private fun removeRenderableSpec(specId: String) {
    sceneGraphController.remove(specId)
  }

  /**
   * Uses the path component of localUrl and falls back to its full string form when that path is
   * null.
   */
  private fun resolveRenderableFilePath(asset: PIKDAsset): String? {
    val uri = asset.localUrl ?: return null
    return uri.path ?: uri.toString()
  }

  /**
   * A quarter of the scale, clamped to 0.03..0.75. Scale 2 gives 0.5, scale 0.04 gives 0.01 raised
   * to 0.03, and scale 4 gives 1 lowered to 0.75.
   */
  private fun estimateHalfExtentsFromScale(scaleToUnits: Float): FloatArray {
    val base = (scaleToUnits * 0.25f).coerceIn(0.03f, 0.75f)
    return floatArrayOf(base, base, base)
  }

  /**
   * BOX needs at least three size entries. CAPSULE needs a radius and a positive second size
   * entry, which serves as its height. CONVEX_HULL is always rejected.
   */
  private fun isValidColliderConfig(config: PhysicsConfig): Boolean {
    return when (config.colliderShape) {
      null, ColliderShape.AUTO -> true
      ColliderShape.BOX -> (config.colliderSize?.size ?: 0) >= 3
      ColliderShape.SPHERE -> config.colliderRadius != null
      ColliderShape.CAPSULE -> config.colliderRadius != null && (config.colliderSize?.size ?: 0) >= 2 && (config.colliderSize?.getOrNull(1) ?: 0f) > 0f
      ColliderShape.CONVEX_HULL -> false
    }
  }

  /**
   * A null config, AUTO or CONVEX_HULL, or a BOX without a size, all fall back to the
   * scale estimate. Every other extent is kept at 0.001 or more. An offset leaves the half
   * extents unchanged.
   */
  private fun colliderHalfExtents(config: PhysicsConfig?, scaleToUnits: Float): FloatArray {
    val extents = when (config?.colliderShape) {
      null, ColliderShape.AUTO -> estimateHalfExtentsFromScale(scaleToUnits)
      ColliderShape.BOX -> {
        val size = config.colliderSize ?: return estimateHalfExtentsFromScale(scaleToUnits)
        floatArrayOf(
          (size[0] * 0.5f).coerceAtLeast(0.001f),
          (size[1] * 0.5f).coerceAtLeast(0.001f),
          (size[2] * 0.5f).coerceAtLeast(0.001f)
        )
      }
      ColliderShape.SPHERE -> {
        val r = (config.colliderRadius ?: 0f).coerceAtLeast(0.001f)
        floatArrayOf(r, r, r)
      }
      ColliderShape.CAPSULE -> {
        val r = (config.colliderRadius ?: 0f).coerceAtLeast(0.001f)
        // Height is at least the diameter. Radius 0.1 with height 0.1 becomes 0.2, giving extents
        // [0.1, 0.1, 0.1].
        val height = (config.colliderSize?.getOrNull(1) ?: (r * 2f)).coerceAtLeast(r * 2f)
        floatArrayOf(r, height * 0.5f, r)
      }
      ColliderShape.CONVEX_HULL -> estimateHalfExtentsFromScale(scaleToUnits)
    }
    return extents
  }

  /**
   * Expects x, y, z, w order. A null array or one shorter than four is returned as is. A near-zero
   * length yields the identity quaternion, and [0, 0, 0, 2] becomes [0, 0, 0, 1].
   */
  private fun normalizeQuaternion(rotation: FloatArray?): FloatArray? {
    if (rotation == null || rotation.size < 4) return rotation
    val x = rotation[0]
    val y = rotation[1]
    val z = rotation[2]
    val w = rotation[3]
    val len = sqrt(x * x + y * y + z * z + w * w)
    if (len <= 1e-5f) {
      return floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    }
    return floatArrayOf(x / len, y / len, z / len, w / len)
  }

  /**
   * Takes the NDC point with w = 1 through the inverse view-projection matrix and divides by the
   * resulting w. Returns null when w is within 1e-6 of zero, because the divide would blow up.
   */
  private fun unproject(
    inverseViewProjection: FloatArray,
    ndcX: Float,
    ndcY: Float,
    ndcZ: Float
  ): FloatArray? {
    val clip = floatArrayOf(ndcX, ndcY, ndcZ, 1.0f)
    val world = FloatArray(4)
    Matrix.multiplyMV(world, 0, inverseViewProjection, 0, clip, 0)
    val w = world[3]
    if (abs(w) <= 1e-6f) return null
    return floatArrayOf(world[0] / w, world[1] / w, world[2] / w)
  }

  /**
   * Order is anchor override, then asset override, then metadata. An anchor override of 1.5 beats
   * an asset override of 2.0 for that anchor only, while other anchors of the asset get 2.0.
   */
  private fun resolveAssetScale(asset: PIKDAsset, anchorId: String? = null): Float {
    val anchorOverride = anchorId?.let { synchronized(anchorScaleOverrides) { anchorScaleOverrides[it] } }
    val override = synchronized(assetScaleOverrides) { assetScaleOverrides[asset.id] }
    val metadataScale = asset.metadata.scaleToUnits()
    val resolved = anchorOverride ?: override ?: metadataScale

    val source = when {
      anchorOverride != null -> "anchorOverride"
      override != null -> "assetOverride"
      else -> "metadata"
    }

    Log.d(
      "PIKDARSDK",
      "[SCALE-RESOLVE] assetId=${asset.id} anchorId=$anchorId source=$source resolved=${formatFloat(resolved)} metadataScaleToUnits=${formatFloat(metadataScale)} metadataScaleXYZ=[${formatFloat(asset.metadata.scale.x)}, ${formatFloat(asset.metadata.scale.y)}, ${formatFloat(asset.metadata.scale.z)}] configAutoScaling=${config?.enableAutoScaling} configAssetTargetScale=${config?.assetTargetScale?.let { formatFloat(it) }}"
    )

    return resolved
  }

  /**
   * The physics type has no per-anchor level, so every anchor of an asset shares the asset's
   * physics.
   */
  private fun resolveAssetPhysics(asset: PIKDAsset): PhysicsType {
    return assetPhysicsOverrides[asset.id] ?: asset.metadata.physicsType
  }

  /**
   * Assets are editable unless an override says otherwise.
   */
  private fun resolveAssetEditable(assetId: String): Boolean {
    return assetEditableOverrides[assetId] ?: true
  }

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
        val renderable = sceneGraphController.getRenderable(nodeId) as? SceneGraphController.RenderableSpec.ModelRenderableSpec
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
        val arSession = if (this::arManager.isInitialized) arManager.session else null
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
    private fun onArSessionStarted(completion: (Result<Unit>) -> Unit, result: Result<Unit>) {
        scope.launch {
            result.fold(
                    onSuccess = {
                        // Start geo tracking if enabled
                        if (shouldEnableGeospatialOnSessionStart() && arManager.supportsGeospatialMode()) {
                            Log.d(TAG, "Enabling Geospatial mode on AR session")
                            arManager.enableGeospatialMode { geoResult ->
                                geoResult.fold(
                                        onSuccess = {
                                            Log.d(TAG, "Geospatial mode enabled successfully")
                                            val currentLocation = locationManager.currentLocation
                                            if (currentLocation != null) {
                                                // Location tracking starts only if a tracking
                                                // location is already available when Geospatial mode
                                                // reports success; otherwise it is not started here.
                                                locationManager.startLocationUpdates()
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
                        val error = (it as? PIKDError) ?: PIKDError.ArSessionFailed
                        delegate?.didEncounterError(error)
                        completion(Result.failure(error))
                    }
            )
        }
    }

    /**
     * Success is ignored, and a failure is only logged without reaching the delegate.
     */
    private fun onSceneSessionCreated(result: Result<Unit>) {
        result.fold(
                onSuccess = { },
                onFailure = {
                    Log.w(TAG, "Failed to enable Geospatial mode at session start: ${it.message}")
                }
        )
    }

    /**
     * Passes the load result through unchanged; placing the asset is a separate step.
     */
    private fun onAssetLoaded(completion: (Result<PIKDAsset>) -> Unit, result: Result<PIKDAsset>) {
        result.fold(
                onSuccess = { asset ->
                    // Asset loaded but not placed yet
                    Log.d(
                            TAG,
                            "[ASSET-LOAD] ✅ AssetManager completed loading - assetId: ${asset.id}, type: ${asset.type}, animations: ${asset.animationDefinitions.size}"
                    )
                    completion(Result.success(asset))
                },
                onFailure = { error ->
                    val errorMessage = error.message
                    Log.e(
                            TAG,
                            "[ASSET-LOAD] ❌ AssetManager failed to load - Error: $errorMessage"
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
        result: Result<HitResult>
    ) {
        result.fold(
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
        result: Result<HitResult>
    ) {
        result.fold(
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
        result: Result<Unit>
    ) {
        if (result.isSuccess) {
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

        if (result.isFailure) {
            // Errors that are not a PIKDError are reported as GeoTrackingNotAvailable.
            val error = (result.exceptionOrNull() as? PIKDError) ?: PIKDError.GeoTrackingNotAvailable
            Log.e(TAG, "Failed to enable Geospatial mode: ${error.errorDescription}")
            delegate?.didEncounterError(error)
            completion(Result.failure(error))
        }
    }

    /**
     * Success is silent and a failure is only logged; nothing reaches the delegate or any caller.
     */
    private fun onGeospatialEnabledForNavigation(
        result: Result<Unit>
    ) {
        if (result.isSuccess) return
        if (result.isFailure) {
            Log.w(
                    TAG,
                    "Failed to enable Geospatial mode for navigation: ${result.exceptionOrNull()?.message}"
            )
        }
    }

    // Nested value types of the SDK: asset bounds, auto-scale settings, physics body and
    // world pose snapshots, a world ray, and the listener for session state changes.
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
