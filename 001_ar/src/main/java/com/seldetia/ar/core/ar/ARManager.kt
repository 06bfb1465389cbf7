/*
 * ARManager keeps an ARCore Session that is handed in from outside, along with the latest Frame,
 * and turns each frame into delegate callbacks. Each updateFrame call first builds a
 * GeoTrackingStatusData from Earth tracking and emits it only when it differs enough from the last
 * one emitted. It then reports camera tracking-state changes and sorts the frame's updated anchors
 * into added or updated. updateSession must be called before frames arrive, or geospatial
 * evaluation is skipped. startSession, pauseSession and stopSession do not drive ARCore
 * themselves; they mostly notify the delegate.
 */
package com.seldetia.ar.core.ar

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.GeoTrackingTier
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import kotlin.math.abs

/**
 * Manages ARCore session lifecycle and tracking state
 */
internal class ARManager(private val context: Context) {
    
    // MARK: - Properties
    
    var delegate: ARManagerDelegate? = null
    
    // ARCore session
    private var currentSession: Session? = null
    /**
     * Only checked for presence by startSession; its contents are not read in this class.
     */
    private var configuration: PIKDConfig? = null
    
    // Current frame for anchor operations
    private var lastFrame: Frame? = null
    /**
     * Baseline for shouldEmitGeoStatus; while null, the next evaluated status is always emitted.
     */
    private var lastGeoStatus: GeoTrackingStatusData? = null
    /**
     * Starts null, so the first frame always reports its tracking state.
     */
    private var lastTrackingState: TrackingState? = null
    // Anchors already reported as added; weak keys let detached anchors drop out on their own.
    private val reportedAnchors = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Anchor, Boolean>())
    
    // MARK: - Public API
    
    val session: Session?
        get() = currentSession
    
    /**
     * Configure ARManager with settings
     */
    fun configure(config: PIKDConfig) {
        // Must run before startSession, which otherwise fails with InvalidConfiguration.
        configuration = config
    }
    
    /**
     * Update current session
     */
    fun updateSession(session: Session) {
        // Every geospatial and anchor method here works on this session, so calling them before
        // this returns early or fails.
        currentSession = session
    }
    
    /**
     * Update current frame
     */
    fun updateFrame(frame: Frame) {
        lastFrame = frame
        // Runs before the tracking and anchor callbacks, so within one frame the geo status
        // callback comes first.
        evaluateGeospatialStatus()
        // Camera tracking changes and the anchors this frame updated reach the delegate; an
        // anchor's first appearance counts as added.
        val trackingState = frame.camera.trackingState
        if (trackingState != lastTrackingState) {
            lastTrackingState = trackingState
            delegate?.arManagerDidUpdateTrackingState(trackingState)
        }
        // A membership test on the weak set sorts anchors: the first sighting adds the anchor and
        // calls arManagerDidAddAnchor, and later frames call arManagerDidUpdateAnchor.
        frame.updatedAnchors.forEach { anchor ->
            if (reportedAnchors.add(anchor)) delegate?.arManagerDidAddAnchor(anchor) else delegate?.arManagerDidUpdateAnchor(anchor)
        }
    }
    
    /**
     * Check if AR session is active
     */
    fun isSessionActive(): Boolean {
        // Only a null check: true from updateSession until stopSession or destroy, even while
        // paused.
        return currentSession != null
    }
    
    /**
     * Start AR session
     */
    fun startSession(
        activity: Activity,
        enableGeoTracking: Boolean = false,
        completion: ((Result<Unit>) -> Unit)? = null
    ) {
        // Without a prior configure call, the completion gets InvalidConfiguration and the
        // delegate is not notified.
        configuration ?: run {
            completion?.invoke(Result.failure(PIKDError.InvalidConfiguration))
            return
        }
        
        // The session itself is supplied via updateSession();
        // this manager just tracks the state
        delegate?.arManagerDidStartSession()
        completion?.invoke(Result.success(Unit))
    }
    
    /**
     * Pause AR session
     */
    fun pauseSession() {
        // Only notifies; the session stays set, so isSessionActive still returns true.
        delegate?.arManagerDidPauseSession()
    }
    
    /**
     * Stop AR session
     */
    fun stopSession() {
        // Clearing the session also stops geo evaluation on any frames passed in later.
        currentSession = null
        delegate?.arManagerDidStopSession()
    }
    
    /**
     * Cleanup resources
     */
    fun destroy() {
        // Does not notify the delegate; lastGeoStatus, lastTrackingState and reportedAnchors are
        // kept, so a matching status or state is not emitted again after a new session.
        currentSession = null
        lastFrame = null
    }
    
    // MARK: - Geospatial Mode (VPS)
    
    /**
     * Check if geospatial mode is enabled
     */
    fun isGeospatialEnabled(): Boolean {
        val session = currentSession ?: return false
        // A session with no Earth object counts as not enabled.
        val earth = session.earth ?: return false
        return earth.earthState == com.google.ar.core.Earth.EarthState.ENABLED
    }
    
    /**
     * Enable geospatial mode for geo anchors
     */
    fun enableGeospatialMode(completion: (Result<Unit>) -> Unit) {
        val session = currentSession ?: run {
            completion(Result.failure(PIKDError.InvalidState))
            return
        }
        
        try {
            // Changes the session's current config and reapplies it, so its other settings carry
            // over.
            val config = session.config
            config.geospatialMode = com.google.ar.core.Config.GeospatialMode.ENABLED
            session.configure(config)
            
            delegate?.arManagerDidEnableGeospatial()
            completion(Result.success(Unit))
        } catch (e: Exception) {
            // Any exception becomes GeoTrackingNotAvailable; the completion runs before the
            // delegate's failure callback.
            val error = PIKDError.GeoTrackingNotAvailable
            Log.e("ARManager", "Failed to enable geospatial mode: ${e.message}")
            completion(Result.failure(error))
            delegate?.arManagerDidFail(error)
        }
    }
    
    /**
     * Check if geospatial mode is supported on this device.
     * Without an active session the capability check is deferred.
     */
    fun supportsGeospatialMode(): Boolean {
        val session = currentSession ?: run {
            Log.d(
                "ARManager",
                "supportsGeospatialMode() called without an active AR session; deferring geospatial capability check"
            )
            // Here false means "not yet known" rather than "unsupported"; call again after
            // updateSession.
            return false
        }
        
        return try {
            session.isGeospatialModeSupported(com.google.ar.core.Config.GeospatialMode.ENABLED)
        } catch (e: Exception) {
            Log.w("ARManager", "Geospatial mode not supported: ${e.message}")
            false
        }
    }
    
    // MARK: - Anchor Management
    
    /**
     * Add anchor to ARCore scene
     */
    fun addAnchor(arAnchor: Anchor) {
        // Only logs; ARCore tracks the anchor through the session itself.
        currentSession ?: run {
            Log.w("ARManager", "Cannot add anchor: no active session")
            return
        }
        
        // Anchor is automatically tracked by ARCore session
        // Just log it
        Log.d("ARManager", "Anchor added (auto-tracked by ARCore): $arAnchor")
    }
    
    /**
     * Remove anchor from ARCore scene
     */
    fun removeAnchor(arAnchor: Anchor) {
        try {
            // Detach errors are logged and not rethrown; the anchor leaves reportedAnchors only
            // once it is garbage collected.
            arAnchor.detach()
            Log.d("ARManager", "Anchor removed: $arAnchor")
        } catch (e: Exception) {
            Log.w("ARManager", "Failed to remove anchor: ${e.message}")
        }
    }
    
    // MARK: - Private Helpers

    private fun evaluateGeospatialStatus() {
        val session = currentSession ?: return
        val earth = session.earth
        // A missing Earth is treated as STOPPED.
        val earthTrackingState = earth?.trackingState ?: com.google.ar.core.TrackingState.STOPPED
        val now = System.currentTimeMillis()

        // Checks run in order: Earth not enabled, then not tracking, and only then does the pose's
        // accuracy decide the tier.
        val status = if (earth == null || earth.earthState != com.google.ar.core.Earth.EarthState.ENABLED) {
            GeoTrackingStatusData(
                state = "notAvailable",
                accuracy = "low",
                reason = earth?.earthState?.name ?: "earthUnavailable",
                horizontalAccuracyMeters = null,
                headingAccuracyDegrees = null,
                updatedAtEpochMs = now,
                normalizedAccuracy = 0f,
                tier = GeoTrackingTier.UNUSABLE
            )
        } else if (earthTrackingState != com.google.ar.core.TrackingState.TRACKING) {
            GeoTrackingStatusData(
                state = "notAvailable",
                accuracy = "low",
                reason = earthTrackingState.name,
                horizontalAccuracyMeters = null,
                headingAccuracyDegrees = null,
                updatedAtEpochMs = now,
                normalizedAccuracy = 0f,
                tier = GeoTrackingTier.UNUSABLE
            )
        } else {
            val pose = earth.cameraGeospatialPose
            val horizontalAccuracy = pose.horizontalAccuracy
            val headingAccuracy = pose.headingAccuracy

            val tier = when {
                // HIGH_PRECISION needs both limits, so 2.0 m with 15° heading falls through to
                // GPS_FALLBACK; 25 m is UNUSABLE.
                horizontalAccuracy < 2.5 && headingAccuracy < 10.0 -> GeoTrackingTier.HIGH_PRECISION
                horizontalAccuracy <= 20.0 -> GeoTrackingTier.GPS_FALLBACK
                else -> GeoTrackingTier.UNUSABLE
            }
            val (state, accuracy) = when (tier) {
                GeoTrackingTier.HIGH_PRECISION -> "localized" to "high"
                GeoTrackingTier.GPS_FALLBACK -> "limited" to "medium"
                GeoTrackingTier.UNUSABLE -> "notAvailable" to "low"
            }
            GeoTrackingStatusData(
                state = state,
                accuracy = accuracy,
                reason = null,
                horizontalAccuracyMeters = horizontalAccuracy,
                headingAccuracyDegrees = headingAccuracy,
                updatedAtEpochMs = now,
                normalizedAccuracy = normalizedAccuracy(horizontalAccuracy),
                tier = tier
            )
        }

        if (shouldEmitGeoStatus(status)) {
            lastGeoStatus = status
            delegate?.arManagerDidUpdateGeoTrackingStatus(status)
        }
    }

    /**
     * Maps 2.5 m to 1 and 20 m to 0 linearly over that 17.5 m span; for example, 11.25 m gives
     * 8.75/17.5 = 0.5. Non-finite input gives 0.
     */
    private fun normalizedAccuracy(horizontalAccuracy: Double): Float {
        if (!horizontalAccuracy.isFinite()) return 0f
        return when {
            horizontalAccuracy <= 2.5 -> 1f
            horizontalAccuracy >= 20.0 -> 0f
            else -> ((20.0 - horizontalAccuracy) / 17.5).toFloat().coerceIn(0f, 1f)
        }
    }

    /**
     * A change in state, tier or accuracy label always emits; otherwise horizontal accuracy must
     * move by more than 0.5 m or heading by more than 1°. For example, 3.0 to 3.4 m is suppressed,
     * while 3.0 to 3.6 m is emitted.
     */
    private fun shouldEmitGeoStatus(next: GeoTrackingStatusData): Boolean {
        val prev = lastGeoStatus ?: return true
        if (prev.state != next.state ||
            prev.tier != next.tier ||
            prev.accuracy != next.accuracy
        ) return true
        // Epsilon guard: suppress sub-threshold sensor noise in horizontal accuracy
        val prevHoriz = prev.horizontalAccuracyMeters ?: Double.NaN
        val nextHoriz = next.horizontalAccuracyMeters ?: Double.NaN
        // Nulls become NaN, so going between null and a value always emits.
        if (prevHoriz.isNaN() != nextHoriz.isNaN()) return true
        if (!prevHoriz.isNaN() && abs(prevHoriz - nextHoriz) > 0.5) return true
        // Epsilon guard: suppress sub-threshold sensor noise in heading accuracy
        val prevHeading = prev.headingAccuracyDegrees ?: Double.NaN
        val nextHeading = next.headingAccuracyDegrees ?: Double.NaN
        if (prevHeading.isNaN() != nextHeading.isNaN()) return true
        if (!prevHeading.isNaN() && abs(prevHeading - nextHeading) > 1.0) return true
        return false
    }
}
