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

import com.seldetia.ar.core.ar.ARManager
import com.seldetia.ar.core.ar.ARManagerDelegateAdapter
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.ar.GeoAnchorManagerDelegateAdapter
import com.seldetia.ar.core.ar.InteractionManager
import com.seldetia.ar.core.ar.SceneSessionManager
import com.seldetia.ar.core.gesture.GestureDetectionManager
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.core.navigation.NavigationManager
import com.seldetia.ar.models.AnchorContentState
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.GeoTrackingTier
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PhysicsType
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.models.WorldTextStyle
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.ui.SceneGraphController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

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
    private const val SURFACE_DETECTION_TRUE_DEBOUNCE_MS = 250L
    private const val SURFACE_DETECTION_FALSE_GRACE_MS = 900L
    private const val PLACEMENT_READY_TRUE_DEBOUNCE_MS = 120L
    private const val PLACEMENT_READY_FALSE_GRACE_MS = 250L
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
    private var delegate: PIKDARDelegate? = null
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
    private var lastPlacementReadyState: Boolean = false
    private var lastRawPlacementReadyState: Boolean = false
    private var lastPlacementReadyTransitionAtMs: Long = 0L
    private var pendingPlacementReadyTrueJob: Job? = null
    private var pendingPlacementReadyFalseJob: Job? = null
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
    private lateinit var appContext: android.content.Context
    /**
     * Unlike the lateinit managers, these two are built eagerly when the object is first accessed.
     */
    private val sceneGraphController = SceneGraphController()
    private val sceneSessionManager = SceneSessionManager()
    private lateinit var arManager: ARManager
    private lateinit var geoAnchorManager: GeoAnchorManager
    private lateinit var assetManager: PIKDAssetManager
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
    private var physicsRuntime: PhysicsRuntime? = null
    /**
     * The most recent ARCore frame, or null if none has been stored.
     */
    private var latestFrame: com.google.ar.core.Frame? = null
    private var viewportWidthPx: Int = 0
    private var viewportHeightPx: Int = 0
    private var lastPhysicsTickTimestampNs: Long = 0L
    private var lastSurfaceDetectedState: Boolean = false
    private var lastStableSurfaceDetectedState: Boolean = false
    private var lastStableSurfaceTransitionAtMs: Long = 0L
    private var lastHorizontalTrackingCount: Int = 0
    private var pendingSurfaceStableTrueJob: Job? = null
    private var pendingSurfaceStableFalseJob: Job? = null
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
        override fun arManagerDidUpdateTrackingState(state: com.google.ar.core.TrackingState) {
            when (state) {
                com.google.ar.core.TrackingState.TRACKING -> println("[PIKDARSDK] AR tracking normal")
                com.google.ar.core.TrackingState.PAUSED -> println("[PIKDARSDK] AR tracking paused")
                com.google.ar.core.TrackingState.STOPPED -> println("[PIKDARSDK] AR tracking not available")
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
}
