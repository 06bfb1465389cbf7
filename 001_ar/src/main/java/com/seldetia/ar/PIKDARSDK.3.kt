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
package com.seldetia.ar

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.seldetia.ar.core.ar.ARManager
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.ar.InteractionManager
import com.seldetia.ar.core.ar.SceneSessionManager
import com.seldetia.ar.core.gesture.GestureDetectionManager
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.core.navigation.NavigationManager
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.models.WorldTextStyle
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.ui.SceneGraphController

/**
 * Main entry point for PIKD AR SDK
 */
@StabilityInferred(parameters = 0)
object PIKDARSDK {

    // MARK: - Properties
    private var config: PIKDConfig? = null
    /**
     * Receives didInitialize, didEncounterError, didPauseSession and didStopSession. While it is
     * null, every one of those notifications is dropped.
     */
    var delegate: PIKDARDelegate? = null
    /**
     * add and remove lock on this set. Because it is a set, registering the same listener twice
     * keeps only one entry.
     */
    private val sessionStateListeners = mutableSetOf<SessionStateListener>()
    /**
     * Gates the lifecycle calls: startARSession accepts only INITIALIZED, PAUSED or STOPPED, and
     * pauseARSession accepts only RUNNING.
     */
    private var sessionState = PIKDSessionState.NOT_INITIALIZED
    private var placementModeActive = false
    private var pendingPlacementAssetId: String? = null
    /**
     * These are defaults only; initialize overwrites both with config values clamped to 500..10000
     * ms.
     */
    private var trackingDiagnosticGapMs = 1800L
    private var trackingDiagnosticRecentMotionWindowMs = 2800L
    private var enableInstantPlacementFallback = true
    /**
     * When false, handleSceneSessionUpdated skips the surface-detection and placement-ready
     * updates entirely, even while RUNNING.
     */
    private var surfaceDetectionEnabled = true
    /**
     * initialize clamps this to 0.2..10 metres, so a configured 15 becomes 10 and 0.1 becomes 0.2.
     */
    private var instantPlacementApproximateDistanceMeters = 2.0f
    /**
     * Created eagerly, so it exists before initialize. initialize pushes lighting into it and
     * stopARSession clears it.
     */
    val sceneGraphController = SceneGraphController()
    private val sceneSessionManager = SceneSessionManager()
    /**
     * Reading any lateinit manager before initialize throws UninitializedPropertyAccessException.
     * isARSessionActive guards against this with isInitialized.
     */
    private lateinit var arManager: ARManager
    private lateinit var geoAnchorManager: GeoAnchorManager
    internal lateinit var assetManager: PIKDAssetManager
    private lateinit var interactionManager: InteractionManager
    private lateinit var locationManager: LocationManager
    private lateinit var navigationManager: NavigationManager
    /**
     * Nullable because gesture detection is optional. initialize destroys any previous instance
     * before deciding whether to build a new one.
     */
    private var gestureDetectionManager: GestureDetectionManager? = null
    private var lastGeoTrackingStatus: GeoTrackingStatusData? = null

    /**
     * This map and the next four are keyed by a world-pose id string, and stopARSession clears all
     * five together.
     */
    private val worldPoseInstanceAssetIds = mutableMapOf<String, String>()
    private val worldTextStyles = mutableMapOf<String, WorldTextStyle>()
    private val worldTextBodies = mutableMapOf<String, String>()
    private val worldPoseOptionsById = mutableMapOf<String, WorldPoseOptions>()
    private val worldPoseUniformScales = mutableMapOf<String, Float>()
    /**
     * Starting value used until the first frame, when handleSceneSessionUpdated replaces it with
     * computeTanHalfVerticalFOV(frame).
     */
    private var currentTanHalfVerticalFOV = 0.577f
    private val worldPoseFollowResolved = mutableSetOf<String>()
    /**
     * Cleared by stopARSession along with the pending placement fields.
     */
    private val pendingSurfacePlacementRenderConfirmations = mutableSetOf<String>()

    /**
     * Non-null only when config.enablePhysics is true. It is destroyed and rebuilt on both
     * initialize and stopARSession.
     */
    internal var physicsRuntime: PhysicsRuntime? = null
    /**
     * Set on every scene update and cleared on pause and stop, so no frame is kept across a
     * session boundary.
     */
    private var latestFrame: Frame? = null
    /** Last physics tick timestamp in ns */
    internal var lastPhysicsTickTimestampNs = 0L

    @Volatile
    private var lightingConfig = LightingConfig()
    private var lastNavigationState = NavigationState.IDLE

    interface SessionStateListener {
        fun onSessionStateChanged(newState: PIKDSessionState)
    }

    /**
     * Validation runs before any manager is touched. Inside the try, any exception moves the state
     * to ERROR. A PIKDError is rethrown as is and anything else becomes InvalidConfiguration, so
     * callers only ever see PIKDError. Calling it again reconfigures the SDK.
     */
    @Throws(PIKDError::class)
    fun initialize(context: Context, config: PIKDConfig) {
        Log.d("PIKDARSDK", "initialize() called with config: userId=${config.userId}")

        // Validate configuration
        if (!config.isValid) {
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
            lightingConfig = normalize(config.lighting)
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
                // railReader is a lambda, so gesture detection reads the current sessionState on
                // each call rather than the value at construction.
                GestureDetectionManager(
                    context = context.applicationContext,
                    settings = config.gestureDetection,
                    railReader = { sessionState },
                    onGestureEvent = { onGestureEvent(it) },
                    onError = { onGestureError(it) },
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
     * Errors are reported to both the delegate and the completion. Success only means ARManager
     * started the session; this method never sets RUNNING itself.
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
            enableGeospatial = false
        ) { result ->
            result.fold(
                onSuccess = {
                    Log.d("PIKDARSDK", "AR session started successfully, waiting for SceneView callbacks")
                    completion?.invoke(Result.success(Unit))
                },
                onFailure = { error ->
                    Log.e("PIKDARSDK", "Failed to start AR session: ${error.message}", error)
                    if (error is PIKDError) delegate?.didEncounterError(error)
                    completion?.invoke(Result.failure(error))
                }
            )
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
    internal fun isARSessionActive(): Boolean = ::arManager.isInitialized && arManager.isSessionActive

    internal fun handleCameraFrame(frame: Frame) {
        gestureDetectionManager?.processFrame(frame)
    }

    /**
     * Forwards the same fix to three managers in this order. Requires initialize.
     */
    fun updateLocation(location: Location) {
        locationManager.updateLocation(location)
        geoAnchorManager.updateUserLocation(location)
        navigationManager.updateLocation(location)
    }

    val version: String
        get() = "0.8.0-beta.2"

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
        if (shouldEnableGeospatialOnSessionStart() && !arManager.isGeospatialEnabled) {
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

}
