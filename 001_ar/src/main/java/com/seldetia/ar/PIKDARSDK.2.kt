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
package com.seldetia.ar

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Log
import com.seldetia.ar.core.ar.ARManager
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.ar.InteractionManager
import com.seldetia.ar.core.ar.InteractionManagerDelegateAdapter
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.core.location.LocationManagerDelegateAdapter
import com.seldetia.ar.core.navigation.NavigationManager
import com.seldetia.ar.core.navigation.NavigationManagerDelegate
import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationProgress
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.Reward
import com.seldetia.ar.models.WaypointState
import com.seldetia.ar.physics.HandRolledPhysicsRuntime
import com.seldetia.ar.physics.PhysicsContact
import com.seldetia.ar.physics.PhysicsRuntime
import com.seldetia.ar.services.NavigationPersistenceManager
import com.seldetia.ar.services.PIKDAssetManager
import com.seldetia.ar.services.PIKDAssetManagerDelegate

/**
 * PIKDARSDK - Main AR SDK Facade
 */
object PIKDARSDK {

    /**
     * The single host receiver. Every forward uses a safe call, so while this is null all events
     * are silently dropped rather than queued.
     */
    private var delegate: PIKDARDelegate? = null
    fun getDelegate(): PIKDARDelegate? = delegate
    fun setDelegate(value: PIKDARDelegate?) {
        delegate = value
    }

    /**
     * Notified by setSessionState with only the new state. Implementations that need the previous
     * value must remember it themselves.
     */
    interface SessionStateListener {
        fun onSessionStateChanged(newState: PIKDSessionState)
    }

    /**
     * Guarded by synchronizing on the set itself. Registration code must take the same lock for
     * setSessionState's snapshot to be consistent.
     */
    private val sessionStateListeners = mutableSetOf<SessionStateListener>()

    private var sessionState: PIKDSessionState = PIKDSessionState.NOT_INITIALIZED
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

    // Application context - set during setup
    @SuppressLint("StaticFieldLeak")
    internal lateinit var appContext: Context

    // Core managers
    private lateinit var arManager: ARManager
    /**
     * Reading any of these lateinit managers before setupManagers has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var geoAnchorManager: GeoAnchorManager
    /**
     * Internal rather than private, so other code in the module can reach the asset manager
     * through the facade.
     */
    internal lateinit var assetManager: PIKDAssetManager
    private lateinit var interactionManager: InteractionManager
    private lateinit var locationManager: LocationManager
    private lateinit var navigationManager: NavigationManager

    // Track last navigation state for delegate callbacks
    private var lastNavigationState: NavigationState = NavigationState.IDLE

    // Track setup state
    private var isSetup = false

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
            runtime.contactListener = { contact: PhysicsContact ->
                handlePhysicsContact(contact)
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
            val asset = anchor.assetId?.let { assetManager.getAsset(it) } ?: return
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
            // Route just became active; broadcast AR_VPS mode.
            emitNavigationMode(NavigationMode.AR_VPS)
            // Mode AR_VPS is emitted before the host hears navigationDidStart.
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
            val routeId = manager.getActiveRoute()?.id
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

}

/**
 * Host-facing callbacks for session, calibration, asset, interaction and navigation events.
 * Landmark and the finer navigation callbacks have empty default bodies. The rest must be
 * implemented, or inherited from PIKDARDelegateAdapter.
 */
interface PIKDARDelegate {

    fun sessionDidStart()

    fun sessionDidEnd()

    fun sessionStateDidChange(oldState: PIKDSessionState, newState: PIKDSessionState)

    fun didRecognizeLandmark(landmark: PIKDLandmark) {}

    fun didFailLandmarkLocalization(error: PIKDLocalizationError) {}

    fun didStartCalibration()

    fun didUpdateCalibrationProgress(progress: Double, quality: PIKDTrackingQuality)

    fun didCompleteCalibration(quality: PIKDTrackingQuality)

    fun didFailCalibration(error: PIKDError)

    fun didLoadAsset(asset: PIKDAsset)

    fun didFailToLoadAsset(assetId: String, error: PIKDError)

    fun didStartLoadingAsset(url: Uri, assetId: String)

    fun didUpdateAssetLoadingProgress(assetId: String, progress: Double)

    fun didPlaceAsset(asset: PIKDAsset, pose: Pose)

    fun didRemoveAsset(assetId: String)

    fun didSelectAsset(assetId: String)

    fun didDeselectAsset()

    /**
     * From interaction events, assetId carries the anchor id. Successful is false when the
     * interaction manager reported a failure.
     */
    fun didTriggerInteraction(assetId: String, interaction: GestureType, successful: Boolean)

    fun didCollectAsset(assetId: String, reward: Reward)

    fun navigationDidStart(route: PIKDNavigationPath)

    fun navigationDidUpdateProgress(progress: PIKDNavigationProgress)

    fun navigationDidUpdateWaypoint(waypoint: PIKDNavigationWaypoint, index: Int, previousState: WaypointState) {
    }

    fun navigationDidReachWaypoint(
        waypoint: PIKDNavigationWaypoint,
        index: Int,
        totalWaypoints: Int,
        timeToReach: Long?
    ) {
    }

    fun navigationDidArrive(route: PIKDNavigationPath)

    /**
     * totalTime is the route duration, with 0 used when unknown. averageSpeed is 0.0 whenever
     * totalTime is 0.
     */
    fun navigationDidComplete(
        route: PIKDNavigationPath,
        totalTime: Long,
        totalDistance: Double,
        averageSpeed: Double
    ) {
    }

    /**
     * routeId is null when the failure happens with no active route.
     */
    fun navigationDidFail(routeId: String?, error: PIKDError) {
    }

    /**
     * oldState is the last state the facade recorded. It starts at IDLE and is reset when a route
     * starts.
     */
    fun navigationStateDidChange(oldState: NavigationState, newState: NavigationState) {
    }

    fun navigationDidAddWaypointAnchor(
        anchorId: String,
        waypoint: PIKDNavigationWaypoint,
        waypointIndex: Int,
        routeId: String
    ) {
    }

}

/**
 * Implements every callback as a no-op, so a host can subclass it and override only the events it
 * cares about.
 */
open class PIKDARDelegateAdapter : PIKDARDelegate {
    override fun sessionDidStart() {}
    override fun sessionDidEnd() {}
    override fun sessionStateDidChange(oldState: PIKDSessionState, newState: PIKDSessionState) {}

    override fun didRecognizeLandmark(landmark: PIKDLandmark) {}
    override fun didFailLandmarkLocalization(error: PIKDLocalizationError) {}
    override fun didStartCalibration() {}
    override fun didUpdateCalibrationProgress(progress: Double, quality: PIKDTrackingQuality) {}
    override fun didCompleteCalibration(quality: PIKDTrackingQuality) {}
    override fun didFailCalibration(error: PIKDError) {}
    override fun didLoadAsset(asset: PIKDAsset) {}
    override fun didFailToLoadAsset(assetId: String, error: PIKDError) {}
    override fun didStartLoadingAsset(url: Uri, assetId: String) {}
    override fun didUpdateAssetLoadingProgress(assetId: String, progress: Double) {}
    override fun didPlaceAsset(asset: PIKDAsset, pose: Pose) {}
    override fun didRemoveAsset(assetId: String) {}
    override fun didSelectAsset(assetId: String) {}
    override fun didDeselectAsset() {}
    override fun didTriggerInteraction(assetId: String, interaction: GestureType, successful: Boolean) {}
    override fun didCollectAsset(assetId: String, reward: Reward) {}

    override fun navigationDidStart(route: PIKDNavigationPath) {}
    override fun navigationDidUpdateProgress(progress: PIKDNavigationProgress) {}
    override fun navigationDidUpdateWaypoint(
        waypoint: PIKDNavigationWaypoint,
        index: Int,
        previousState: WaypointState
    ) {
    }

    override fun navigationDidReachWaypoint(
        waypoint: PIKDNavigationWaypoint,
        index: Int,
        totalWaypoints: Int,
        timeToReach: Long?
    ) {
    }

    override fun navigationDidArrive(route: PIKDNavigationPath) {}
    override fun navigationDidComplete(
        route: PIKDNavigationPath,
        totalTime: Long,
        totalDistance: Double,
        averageSpeed: Double
    ) {
    }

    override fun navigationDidFail(routeId: String?, error: PIKDError) {}
    override fun navigationStateDidChange(oldState: NavigationState, newState: NavigationState) {}
    override fun navigationDidAddWaypointAnchor(
        anchorId: String,
        waypoint: PIKDNavigationWaypoint,
        waypointIndex: Int,
        routeId: String
    ) {
    }

}
