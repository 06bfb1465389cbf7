package com.seldetia.ar.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.google.ar.core.Frame
import com.seldetia.ar.PIKDARSDK
import com.seldetia.ar.models.PIKDError

/**
 * FrameLayout host view for the PIKDAR SDK scene content.
 *
 * Creates a [SceneViewRenderer] once the view has a size and forwards its
 * session, frame and node events to [PIKDARSDK].
 */
class PIKDARSceneView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var renderer: SceneViewRenderer? = null
    private var isCreatingRenderer = false

    private var frameListener: ((Frame) -> Unit)? = null
    private var onSessionStarted: (() -> Unit)? = null
    private var onSessionFailed: ((Exception) -> Unit)? = null

    init {
        setBackgroundColor(0xFF000000.toInt())
    }

    private fun attemptSuffix(startAttemptId: Int?): String {
        return startAttemptId?.let { " [attempt=$it]" } ?: ""
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_UP) {
            android.util.Log.d(
                "PIKDARSceneView",
                "[TOUCH] scene dispatch ${if (ev.actionMasked == MotionEvent.ACTION_DOWN) "DOWN" else "UP"} at (${ev.x}, ${ev.y})"
            )
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Viewport changes go to the SDK on every resize, whether or not a renderer exists.
        PIKDARSDK.handleSceneViewportChanged(w, h)
    }

    /**
     * Bridge raw ARCore frames to downstream pipelines.
     */
    fun setFrameCallback(callback: ((Frame) -> Unit)?) {
        frameListener = callback
        // Replaces any session-updated handler set by attachCallbacks, so once a renderer exists,
        // per-frame updates go only to this callback and no longer reach
        // PIKDARSDK.handleSceneSessionUpdated.
        renderer?.setOnSessionUpdated { _, frame -> callback?.invoke(frame) }
    }

    fun setSessionCallbacks(
        onStarted: (() -> Unit)?,
        onFailed: ((Exception) -> Unit)?
    ) {
        onSessionStarted = onStarted
        onSessionFailed = onFailed
        // Callbacks can be set before or after the renderer exists; before, they are read when
        // createRenderer attaches them.
        renderer?.let { attachCallbacks(it) }
    }

    private fun attachCallbacks(renderer: SceneViewRenderer) {
        renderer.setOnSessionCreated { session ->
            PIKDARSDK.handleSceneSessionCreated(session)
        }
        // A resume also reports the session to PIKDARSDK as created, so the SDK sees the session
        // again after every pause and resume, not only on first creation.
        renderer.setOnSessionResumed { session ->
            PIKDARSDK.handleSceneSessionCreated(session)
            onSessionStarted?.invoke()
        }
        renderer.setOnSessionPaused {
            android.util.Log.d("PIKDARSceneView", "AR session paused")
        }
        renderer.setOnSessionFailed { error ->
            onSessionFailed?.invoke(error)
            // The caller's handler runs first, then the SDK delegate is told of a generic session
            // failure; the exception itself does not reach the delegate.
            PIKDARSDK.delegate?.didEncounterError(PIKDError.ArSessionFailed)
        }
        renderer.setOnSessionUpdated { session, frame ->
            frameListener?.invoke(frame)
            PIKDARSDK.handleSceneSessionUpdated(session, frame)
        }
        renderer.setOnTrackingFailureChanged { reason ->
            PIKDARSDK.handleTrackingFailureChanged(reason)
        }
    }

    /**
     * Returns true only when a renderer exists or was built synchronously; false means creation is
     * pending on layout or already in progress, not that it failed.
     */
    fun ensureRenderer(startAttemptId: Int? = null): Boolean {
        val attemptSuffix = attemptSuffix(startAttemptId)
        // A repeat call still passes its attempt id to the existing renderer so later lifecycle
        // logs carry it.
        if (renderer != null) {
            renderer?.noteLifecycleAttempt(startAttemptId)
            android.util.Log.d(
                "PIKDARSceneView",
                "ensureRenderer()$attemptSuffix - renderer already exists, skipping"
            )
            return true
        }

        if (isCreatingRenderer) {
            android.util.Log.w(
                "PIKDARSceneView",
                "ensureRenderer()$attemptSuffix - renderer creation already in progress, skipping duplicate call"
            )
            return false
        }

        if (width == 0 || height == 0) {
            android.util.Log.d(
                "PIKDARSceneView",
                "ensureRenderer()$attemptSuffix called but view has zero size (${width}x${height}), waiting for layout"
            )
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Layout passes that still report zero width or height are ignored, leaving
                    // the listener registered.
                    if (this@PIKDARSceneView.width > 0 && this@PIKDARSceneView.height > 0) {
                        android.util.Log.d(
                            "PIKDARSceneView",
                            "PIKDARSceneView$attemptSuffix laid out with size ${this@PIKDARSceneView.width}x${this@PIKDARSceneView.height}, now creating renderer"
                        )
                        // The listener removes itself on the first nonzero layout, so each waiting
                        // ensureRenderer call creates at most once; a second waiting call adds its
                        // own listener, and createRenderer drops the later one.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        createRenderer(startAttemptId)
                    }
                }
            }
            viewTreeObserver.addOnGlobalLayoutListener(listener)
            return false
        }

        android.util.Log.d(
            "PIKDARSceneView",
            "ensureRenderer()$attemptSuffix - view already sized (${width}x${height}), creating immediately"
        )
        createRenderer(startAttemptId)
        return true
    }

    private fun createRenderer(startAttemptId: Int? = null) {
        val attemptSuffix = attemptSuffix(startAttemptId)
        if (renderer != null) {
            renderer?.noteLifecycleAttempt(startAttemptId)
            android.util.Log.d("PIKDARSceneView", "createRenderer()$attemptSuffix - renderer already exists, skipping")
            return
        }

        if (isCreatingRenderer) {
            android.util.Log.w("PIKDARSceneView", "createRenderer()$attemptSuffix - already in progress, skipping duplicate call")
            return
        }
        isCreatingRenderer = true

        android.util.Log.d("PIKDARSceneView", "createRenderer()$attemptSuffix - starting renderer creation")

        // Children left from a destroyed renderer are removed here because destroyRenderer does
        // not detach them.
        if (childCount > 0) {
            android.util.Log.d(
                "PIKDARSceneView",
                "createRenderer()$attemptSuffix - removing $childCount stale child view(s) before attaching fresh ComposeView"
            )
            removeAllViews()
        }

        val sceneGraphController = PIKDARSDK.sceneGraphController
        val newRenderer = SceneViewRenderer(context, sceneGraphController)
        newRenderer.noteLifecycleAttempt(startAttemptId)

        attachCallbacks(newRenderer)
        newRenderer.setOnNodeTapped { nodeId ->
            PIKDARSDK.handleNodeTapped(nodeId)
        }
        newRenderer.setOnNodeTransformChanged { nodeId, position, rotation, scale ->
            PIKDARSDK.handleNodeTransformChanged(nodeId, position, rotation, scale)
        }
        newRenderer.setOnPlaneTap { frame, motionEvent ->
            PIKDARSDK.handlePlaneTap(frame, motionEvent)
        }
        newRenderer.setOnRenderableNodeReady { nodeId ->
            PIKDARSDK.handleRenderableNodeReady(nodeId)
        }

        val composeView = newRenderer.ensureView()
        addView(
            composeView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        // The ComposeView is measured and laid out by hand at this view's current size, which is
        // nonzero only because ensureRenderer waits for layout, so the renderer starts with a real
        // viewport instead of waiting for the next layout pass.
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        composeView.measure(widthSpec, heightSpec)
        composeView.layout(0, 0, width, height)

        android.util.Log.d(
            "PIKDARSceneView",
            "ComposeView$attemptSuffix measured and laid out: ${composeView.width}x${composeView.height}, renderer ready"
        )
        // Assigned only after the view is attached and laid out; if a step above throws, renderer
        // stays null and isCreatingRenderer stays true, so later ensureRenderer calls return false
        // until destroyRenderer, which returns early when renderer is null.
        renderer = newRenderer
        isCreatingRenderer = false
    }

    fun destroyRenderer() {
        val toDestroy = renderer ?: return
        android.util.Log.d(
            "PIKDARSceneView",
            "destroyRenderer() - abandoning renderer references; stale host views will be removed before next renderer attach"
        )
        toDestroy.destroy()
        renderer = null
        // Reset so a creation that never finished does not block the next ensureRenderer call.
        isCreatingRenderer = false
    }

    /**
     * Clears the caller callbacks after destroyRenderer, so a later renderer starts with no
     * session or frame listeners until they are set again.
     */
    fun cleanup() {
        destroyRenderer()
        frameListener = null
        onSessionFailed = null
        onSessionStarted = null
    }

    fun hasRenderer(): Boolean = renderer != null
}
