package com.seldetia.ar.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.seldetia.ar.PIKDARSDK
import com.seldetia.ar.models.PIKDError

/**
 * PIKDARSceneView - Public UI component for displaying AR experiences.
 *
 * This is a custom FrameLayout that internally hosts the [SceneViewRenderer]
 * and its [androidx.compose.ui.platform.ComposeView]. Integrators add this view to their
 * layout.
 *
 * Usage in XML:
 * ```xml
 * <com.seldetia.ar.ui.PIKDARSceneView
 *     android:id="@+id/arSceneView"
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent" />
 * ```
 *
 * Usage in code:
 * ```kotlin
 * val sceneView = PIKDARSceneView(context)
 * layout.addView(sceneView)
 * sceneView.setFrameCallback { frame -> ... }
 * ```
 */
class PIKDARSceneView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    // Zero-sized child that is kept when stale renderer views are removed
    private val compositionProbe: SurfaceView

    // Internal renderer (hidden from integrators, manages ComposeView lifecycle)
    private var renderer: SceneViewRenderer? = null

    // Guard against duplicate createRenderer() calls
    private var isCreatingRenderer = false

    // Session callbacks stored for delegation to internal renderer
    private var onSessionStarted: (() -> Unit)? = null

    /**
     * Empty when no attempt id is given, so log lines stay unchanged for callers that do not track
     * attempts.
     */
    private fun attemptSuffix(startAttemptId: Int?): String =
        startAttemptId?.let { " [attempt=$it]" } ?: ""
    private var onSessionFailed: ((Exception) -> Unit)? = null

    // Frame callback stored separately so it survives renderer destroy/recreate cycles
    private var frameListener: ((Frame) -> Unit)? = null

    init {
        // Black background behind the AR content
        setBackgroundColor(android.graphics.Color.BLACK)
        // Added first and kept across renderer recreation, because createRenderer removes every
        // other child.
        compositionProbe = SurfaceView(context).also { probe ->
            addView(probe, FrameLayout.LayoutParams(0, 0))
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_UP) {
            Log.d(
                "PIKDARSceneView",
                "[TOUCH] scene dispatch ${(if (ev.actionMasked == MotionEvent.ACTION_DOWN) "DOWN" else "UP")} at (${ev.x}, ${ev.y})"
            )
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The SDK is told about every size change, including the zero size seen before the first
        // layout.
        PIKDARSDK.handleSceneViewportChanged(width = w, height = h)
    }

    /**
     * Set callback for per-frame updates. This is invoked on every AR frame.
     * The callback is stored and re-attached to the renderer whenever it is recreated,
     * so it survives the renderer lifecycle.
     * @param callback Function to call with the current AR frame on each update
     */
    fun setFrameCallback(callback: ((Frame) -> Unit)?) {
        // Stored before touching the renderer so a renderer created later still picks up this
        // callback through attachCallbacks.
        frameListener = callback
        // Replaces the frame handler wired by attachCallbacks; it captures this callback directly,
        // so a later setFrameCallback call is needed to change it on this renderer.
        renderer?.onSessionUpdated = { session, frame ->
            callback?.invoke(frame)
            PIKDARSDK.handleSceneSessionUpdated(session = session, frame = frame)
        }
    }

    /**
     * Set callbacks for session lifecycle events. Called when AR session starts
     * or fails.
     * @param onStarted Called when the ARCore session resumes
     * @param onFailed Called when the ARCore session fails, with the exception
     */
    fun setSessionCallbacks(
        onStarted: (() -> Unit)?,
        onFailed: ((Exception) -> Unit)?
    ) {
        onSessionStarted = onStarted
        onSessionFailed = onFailed

        // Immediately attach to existing renderer if available
        renderer?.let { attachCallbacks(it) }
    }

    /**
     * Delegate session callbacks to the internal renderer.
     * Consolidated here so all callback wiring lives in one place.
     */
    private fun attachCallbacks(renderer: SceneViewRenderer) {
        // Creation and resume both report to handleSceneSessionCreated, so the SDK hears the
        // session again after each resume.
        renderer.onSessionCreated = { session ->
            PIKDARSDK.handleSceneSessionCreated(session = session)
        }
        renderer.onSessionResumed = { session ->
            PIKDARSDK.handleSceneSessionCreated(session = session)
            onSessionStarted?.invoke()
        }
        renderer.onSessionPaused = { session ->
            Log.d("PIKDARSceneView", "AR session paused")
        }
        // The integrator callback runs before the SDK delegate is told about the error.
        renderer.onSessionFailed = { exception ->
            onSessionFailed?.invoke(exception)
            PIKDARSDK.delegate?.didEncounterError(PIKDError.ArSessionFailed)
        }
        // Frame callback: notify the integrator listener, then the SDK.
        renderer.onSessionUpdated = { session, frame ->
            frameListener?.invoke(frame)
            PIKDARSDK.handleSceneSessionUpdated(session = session, frame = frame)
        }
        renderer.onTrackingFailureChanged = { reason ->
            PIKDARSDK.handleTrackingFailureChanged(reason = reason)
        }
    }

    /**
     * Ensures the renderer is initialized. Waits for layout if view size is zero.
     * Safe to call multiple times (idempotent after first successful creation).
     */
    fun ensureRenderer(startAttemptId: Int? = null): Boolean {
        val attemptSuffix = attemptSuffix(startAttemptId)
        // Repeated calls only record the attempt id on the existing renderer and report success.
        if (renderer != null) {
            renderer?.noteLifecycleAttempt(startAttemptId)
            Log.d("PIKDARSceneView", "ensureRenderer()$attemptSuffix - renderer already exists, skipping")
            return true
        }
        // Returns false because no renderer exists yet, even though one is being built.
        if (isCreatingRenderer) {
            Log.w("PIKDARSceneView", "ensureRenderer()$attemptSuffix - renderer creation already in progress, skipping duplicate call")
            return false
        }

        // Both dimensions must be non-zero; the renderer is measured to exactly this size in
        // createRenderer.
        if (width != 0 && height != 0) {
            // View is sized and ready - create renderer immediately
            Log.d("PIKDARSceneView", "ensureRenderer()$attemptSuffix - view already sized (${width}x$height), creating immediately")
            createRenderer(startAttemptId)
            return true
        }

        // View has zero size - wait for layout
        Log.d("PIKDARSceneView", "ensureRenderer()$attemptSuffix called but view has zero size (${width}x$height), waiting for layout")
        // The listener stays registered until a layout with positive width and height arrives,
        // then removes itself before creating the renderer. Each zero-size call adds another
        // listener; any extra ones fall into createRenderer's renderer-exists check.
        viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (width > 0 && height > 0) {
                    Log.d("PIKDARSceneView", "PIKDARSceneView$attemptSuffix laid out with size ${width}x$height, now creating renderer")
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    createRenderer(startAttemptId)
                }
            }
        })
        // False means the renderer is not ready yet; it will be created later from the layout
        // listener.
        return false
    }

    /**
     * Internal: Set up the renderer.
     * MUST be called after view is laid out (width > 0, height > 0).
     * Initializes the internal SceneViewRenderer with ComposeView.
     */
    private fun createRenderer(startAttemptId: Int? = null) {
        val attemptSuffix = attemptSuffix(startAttemptId)
        // Guard against duplicate calls.
        if (renderer != null) {
            renderer?.noteLifecycleAttempt(startAttemptId)
            Log.d("PIKDARSceneView", "createRenderer()$attemptSuffix - renderer already exists, skipping")
            return
        }
        if (isCreatingRenderer) {
            Log.w("PIKDARSceneView", "createRenderer()$attemptSuffix - already in progress, skipping duplicate call")
            return
        }

        // Set before any child views are removed, so a re-entrant call during setup returns early.
        isCreatingRenderer = true
        Log.d("PIKDARSceneView", "createRenderer()$attemptSuffix - starting renderer creation")

        // Remove stale children (all but the composition probe), then add the fresh renderer view.
        val staleChildren = (0 until childCount)
            .map { getChildAt(it) }
            .filterNot { it === compositionProbe }
        // Children left over from an earlier renderer are removed here, since destroyRenderer does
        // not detach views.
        if (staleChildren.isNotEmpty()) {
            Log.d("PIKDARSceneView", "createRenderer()$attemptSuffix - removing ${staleChildren.size} stale child view(s) before attaching fresh ComposeView")
            staleChildren.forEach { removeView(it) }
        }

        // Create the internal renderer (manages its own ComposeView)
        val sceneRenderer = SceneViewRenderer(context, controller = PIKDARSDK.sceneGraphController)

        // Set up callbacks through the unified helper
        sceneRenderer.noteLifecycleAttempt(startAttemptId)
        // Session callbacks are wired before the view is added, so no session event from this
        // renderer goes unhandled.
        attachCallbacks(sceneRenderer)
        sceneRenderer.onNodeTapped = { nodeId ->
            PIKDARSDK.handleNodeTapped(nodeId = nodeId)
        }
        sceneRenderer.onNodeTransformChanged = { nodeId, position, rotationQuaternion, scale ->
            PIKDARSDK.handleNodeTransformChanged(
                nodeId = nodeId,
                position = position,
                rotation = rotationQuaternion,
                uniformScale = scale
            )
        }
        sceneRenderer.onPlaneTap = { frame, motionEvent ->
            PIKDARSDK.handlePlaneTap(frame = frame, motionEvent = motionEvent)
        }
        sceneRenderer.onRenderableNodeReady = { nodeId ->
            PIKDARSDK.handleRenderableNodeReady(nodeId = nodeId)
        }

        // Create ComposeView from the renderer and add as child
        val composeView = sceneRenderer.ensureView()
        // Without the explicit measure and layout below, the ComposeView stays at 0x0 until the
        // next layout pass.
        addView(composeView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        // Explicitly measure/layout the ComposeView so it has the host's size right away
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        composeView.measure(widthSpec, heightSpec)
        composeView.layout(0, 0, width, height)
        Log.d("PIKDARSceneView", "ComposeView$attemptSuffix measured and laid out: ${composeView.width}x${composeView.height}, renderer ready")

        // The renderer is published only after its view is attached and sized, so hasRenderer()
        // never reports a half-built renderer.
        renderer = sceneRenderer
        isCreatingRenderer = false
    }

    /**
     * Destroys the current renderer and drops the reference so a fresh one
     * can be created later.
     */
    fun destroyRenderer() {
        // Does nothing when no renderer exists, so calling it twice is harmless.
        val activeRenderer = renderer ?: return
        Log.d("PIKDARSceneView", "destroyRenderer() - abandoning renderer references; stale host views will be removed before next renderer attach")
        activeRenderer.destroy()
        renderer = null
        // Also clears an interrupted creation, so the next ensureRenderer can start over.
        isCreatingRenderer = false
    }

    /**
     * Releases the renderer and clears all stored callbacks.
     */
    fun cleanup() {
        // The renderer is destroyed first; the callbacks cleared below would otherwise still be
        // referenced by its handlers until it is released.
        destroyRenderer()

        // Clear callbacks
        frameListener = null
        onSessionFailed = null
        onSessionStarted = null
    }

    /**
     * Checks if the renderer has been created and is ready.
     *
     * @return true if a renderer currently exists
     */
    fun hasRenderer(): Boolean {
        return renderer != null
    }
}
