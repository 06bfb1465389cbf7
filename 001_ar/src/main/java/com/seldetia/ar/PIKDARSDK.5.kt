/*
 * Keeps one shared SDK state that turns ARCore frame and scene events into callbacks on the
 * delegate. Raw per-frame flags for surface detection and center placement readiness are only
 * recorded at first. A change is published from a coroutine on the main dispatcher, which a
 * reversal of the raw flag cancels before it runs. Each published change updates the placement gap
 * clock, then pushes a tracking diagnostics snapshot and, in debug mode, a one-time benchmark log
 * line. Node taps and gesture transforms are mapped to a target id and passed to the interaction
 * manager and the delegate.
 */
package com.seldetia.ar

import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.ar.InteractionManager
import com.seldetia.ar.core.ar.SceneSessionManager
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.ui.SceneGraphController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PIKDARSDK {

    private const val TAG = "PIKDARSDK"

    private var config: PIKDConfig? = null
    private var delegate: PIKDARDelegate? = null
    /**
     * Placement readiness as last published to the delegate; only emitPlacementReadyState changes
     * it.
     */
    private var lastPlacementReadyState: Boolean = false
    /**
     * Latest raw center-hit result, read when a pending coroutine runs, so the reported raw value
     * reflects the newest frame rather than the one that scheduled it.
     */
    private var lastRawPlacementReadyState: Boolean = false
    private var lastPlacementReadyTransitionAtMs: Long = 0L
    /**
     * At most one pending job per direction; a non-null value means a transition is already queued
     * and must not be queued again.
     */
    private var pendingPlacementReadyTrueJob: Job? = null
    private var pendingPlacementReadyFalseJob: Job? = null
    /**
     * When non-null, this reason takes priority over the computed gap diagnostics in
     * resolveEffectiveTrackingDiagnosticsReason.
     */
    private var lastTrackingFailureReason: String? = null
    private var lastPlacementReadyTrueAtMs: Long = 0L
    private var lastPlacementReadyFalseAtMs: Long = 0L
    /**
     * Zero means no gap is being timed; otherwise it is the elapsed-realtime moment when a stable
     * surface existed but placement was not ready.
     */
    private var placementGapStartedAtMs: Long = 0L
    private var trackingDiagnosticsLastReason: String? = null
    private var trackingDiagnosticsLastIsLimited: Boolean = false
    private var trackingDiagnosticsLastPlacementReady: Boolean = false
    private var trackingDiagnosticsLastSurfaceDetected: Boolean = false
    private var trackingDiagnosticsHasSnapshot: Boolean = false
    /**
     * A gap shorter than this is never reported as limited tracking.
     */
    private var trackingDiagnosticGapMs: Long = 1_800L
    /**
     * A placement loss within this many milliseconds of now is reported as motion rather than a
     * lack of features.
     */
    private var trackingDiagnosticRecentMotionWindowMs: Long = 2_800L
    private var instantPlacementApproximateDistanceMeters: Float = 2f
    private var benchmarkSessionStartAtMs: Long = 0L
    private var benchmarkLoggedFirstRawPlane: Boolean = false
    private var benchmarkLoggedFirstStableSurface: Boolean = false
    private var benchmarkLoggedFirstPlacementReady: Boolean = false
    private var benchmarkLoggedFirstPlacement: Boolean = false
    private val sceneGraphController = SceneGraphController()
    private val sceneSessionManager = SceneSessionManager()
    private lateinit var geoAnchorManager: GeoAnchorManager
    private lateinit var interactionManager: InteractionManager
    private val assetScaleOverrides = mutableMapOf<String, Float>()
    /**
     * Keys are node ids placed by world pose; such ids are used directly as gesture and tap
     * targets instead of an anchor id.
     */
    private val worldPoseInstanceAssetIds = mutableMapOf<String, String>()
    /**
     * Asset ids whose surface placement is confirmed to the delegate only once their
     * render node is ready; drained by [handleRenderableNodeReady].
     */
    private val pendingSurfacePlacementRenderConfirmations = mutableSetOf<String>()
    private var viewportWidthPx: Int = 0
    private var viewportHeightPx: Int = 0
    private var lastStableSurfaceDetectedState: Boolean = false
    private var lastStableSurfaceTransitionAtMs: Long = 0L
    private var pendingSurfaceStableTrueJob: Job? = null
    private var pendingSurfaceStableFalseJob: Job? = null
    /**
     * Main dispatcher plus SupervisorJob: pending state jobs run on the main thread, and one
     * failing child does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * A rising raw value cancels any queued fall and queues one rise only if the published state
     * is false; a falling value does the reverse. If raw flips true then false before the queued
     * job runs, the job is cancelled and nothing is published.
     */
    private fun updateStableSurfaceDetectionState(rawIsDetected: Boolean, horizontalTrackingCount: Int) {
        if (rawIsDetected) {
            pendingSurfaceStableFalseJob?.cancel()
            pendingSurfaceStableFalseJob = null
            if (!lastStableSurfaceDetectedState && pendingSurfaceStableTrueJob == null) {
                pendingSurfaceStableTrueJob = scope.launch {
                    pendingSurfaceStableTrueJob = null
                    // The count captured here is the one from the frame that scheduled the rise.
                    emitStableSurfaceDetectionState(true, true, horizontalTrackingCount, "debounced")
                }
            }
        } else {
            pendingSurfaceStableTrueJob?.cancel()
            pendingSurfaceStableTrueJob = null
            if (lastStableSurfaceDetectedState && pendingSurfaceStableFalseJob == null) {
                pendingSurfaceStableFalseJob = scope.launch {
                    pendingSurfaceStableFalseJob = null
                    // A fall always reports raw as false and a count of zero.
                    emitStableSurfaceDetectionState(false, false, 0, "debounced")
                }
            }
        }
    }

    private fun emitStableSurfaceDetectionState(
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
                    pendingPlacementReadyTrueJob = null
                    emitPlacementReadyState(true, lastRawPlacementReadyState, 0, "debounced")
                }
            }
        } else {
            pendingPlacementReadyTrueJob?.cancel()
            pendingPlacementReadyTrueJob = null
            if (lastPlacementReadyState && pendingPlacementReadyFalseJob == null) {
                pendingPlacementReadyFalseJob = scope.launch {
                    pendingPlacementReadyFalseJob = null
                    emitPlacementReadyState(false, lastRawPlacementReadyState, 0, "debounced")
                }
            }
        }
    }

    private fun emitPlacementReadyState(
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
    private fun resetBenchmarkState() {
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

    private fun logBenchmarkMilestone(event: String) {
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

}
