// Stand-in for SceneView's ARScene composable (io.github.sceneview.ar), not served here. Part of the
// renderer stand-in (see README): it draws nothing, but runs the AR session the way the scene would,
// so the project's renderer code runs. It hosts a plain View (so it has a size and receives
// touches), builds the stand-in ARCore Session, configures it through `sessionConfiguration`, resumes
// it, then on every Compose frame calls session.update() and hands the frame on. Touches on the view
// become gesture-listener calls, with the child node under the finger picked by simple geometry.
package io.github.sceneview.ar

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.filament.Engine
import com.google.android.filament.View
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.collision.CollisionSystem
import io.github.sceneview.environment.Environment
import io.github.sceneview.gesture.GestureDetector
import io.github.sceneview.gesture.MoveGestureDetector
import io.github.sceneview.gesture.RotateGestureDetector
import io.github.sceneview.gesture.ScaleGestureDetector
import io.github.sceneview.loaders.EnvironmentLoader
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.LightNode
import io.github.sceneview.node.Node
import io.github.sceneview.rememberCollisionSystem
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberEnvironmentLoader
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelLoader
import io.github.sceneview.rememberView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The session is built once, when the scene enters the composition: a failure there (building or
 * configuring it) goes to [onSessionFailed]; otherwise [onSessionCreated], resume, [onSessionResumed].
 * Frames come on Compose frames, at most one each [FRAME_INTERVAL_MS]; an update that throws goes to
 * [onSessionFailed] and ends them.
 * Leaving the composition pauses it, calls [onSessionPaused] and closes it. [onTrackingFailureChanged]
 * gets the camera's failure reason when it changes, null meaning none. [environment], [mainLightNode],
 * [planeRenderer], [view] and [collisionSystem] are accepted and not drawn.
 */
@Composable
fun ARScene(
    modifier: Modifier = Modifier,
    engine: Engine = rememberEngine(),
    modelLoader: ModelLoader = rememberModelLoader(engine),
    materialLoader: MaterialLoader = rememberMaterialLoader(engine),
    environmentLoader: EnvironmentLoader = rememberEnvironmentLoader(engine),
    environment: Environment = remember(engine) { ARSceneView.createAREnvironment(engine) },
    mainLightNode: LightNode? = null,
    view: View = rememberView(engine),
    planeRenderer: Boolean = true,
    collisionSystem: CollisionSystem = rememberCollisionSystem(view),
    childNodes: List<Node> = emptyList(),
    sessionConfiguration: ((session: Session, config: Config) -> Unit)? = null,
    onGestureListener: GestureDetector.OnGestureListener? = null,
    onSessionCreated: ((session: Session) -> Unit)? = null,
    onSessionResumed: ((session: Session) -> Unit)? = null,
    onSessionPaused: ((session: Session) -> Unit)? = null,
    onSessionFailed: ((exception: Exception) -> Unit)? = null,
    onSessionUpdated: ((session: Session, frame: Frame) -> Unit)? = null,
    onTrackingFailureChanged: ((trackingFailureReason: TrackingFailureReason?) -> Unit)? = null
) {
    val context = LocalContext.current
    val host = remember { ARSceneHost(context) }
    SideEffect {
        host.childNodes = childNodes
        host.gestureListener = onGestureListener
    }
    val currentSessionPaused by rememberUpdatedState(onSessionPaused)
    val currentSessionFailed by rememberUpdatedState(onSessionFailed)
    val currentSessionUpdated by rememberUpdatedState(onSessionUpdated)
    val currentTrackingFailureChanged by rememberUpdatedState(onTrackingFailureChanged)
    var session by remember { mutableStateOf<Session?>(null) }

    AndroidView(modifier = modifier, factory = { viewContext -> ARSceneHostView(viewContext, host) })

    DisposableEffect(Unit) {
        val created = try {
            Session(context).also { built ->
                val config = built.config
                sessionConfiguration?.invoke(built, config)
                built.configure(config)
            }
        } catch (e: Exception) {
            onSessionFailed?.invoke(e)
            null
        }
        if (created != null) {
            onSessionCreated?.invoke(created)
            created.resume()
            onSessionResumed?.invoke(created)
            host.session = created
            session = created
        }
        onDispose {
            host.session = null
            host.frame = null
            if (created != null) {
                created.pause()
                currentSessionPaused?.invoke(created)
                created.close()
            }
        }
    }

    LaunchedEffect(session) {
        val running = session ?: return@LaunchedEffect
        var lastReason: TrackingFailureReason? = null
        while (true) {
            withFrameNanos { }
            val frame = try {
                running.update()
            } catch (e: Exception) {
                currentSessionFailed?.invoke(e)
                return@LaunchedEffect
            }
            host.frame = frame
            currentSessionUpdated?.invoke(running, frame)
            val reason = frame.camera.trackingFailureReason.takeIf { it != TrackingFailureReason.NONE }
            if (reason != lastReason) {
                lastReason = reason
                currentTrackingFailureChanged?.invoke(reason)
            }
            // Paces the loop (about 60 updates a second at most). Asking for the next frame at once
            // would keep Robolectric's main looper busy forever, as its vsync runs inline; the pause
            // is a main-looper delay, so a test's clock drives it.
            withContext(Dispatchers.Main) { delay(FRAME_INTERVAL_MS) }
        }
    }
}

private const val FRAME_INTERVAL_MS = 16L

/** The plain view the scene shows: it reports its size and passes its touches to [host]. */
private class ARSceneHostView(context: Context, private val host: ARSceneHost) : android.view.View(context) {
    init {
        host.view = this
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        host.applyDisplayGeometry()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = host.onTouch(event)
}

/**
 * Session, latest frame and touch handling of one scene. A tap is a single tap confirmed by
 * android.view.GestureDetector. A one-finger drag is a move; two fingers pinch (scale) and twist
 * (rotate about Y). Each reports its end with the node first touched. An editable node follows: a
 * move slides it on the horizontal plane through its centre, under the finger; a pinch scales it
 * and a twist turns it.
 */
private class ARSceneHost(context: Context) {
    var view: android.view.View? = null
    var session: Session? = null
        set(value) {
            field = value
            applyDisplayGeometry()
        }
    var frame: Frame? = null
    var childNodes: List<Node> = emptyList()
    var gestureListener: GestureDetector.OnGestureListener? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minTouchRadiusPx = 24f * context.resources.displayMetrics.density
    private val taps = android.view.GestureDetector(context, object : android.view.GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            gestureListener?.onSingleTapConfirmed(e, pick(e.x, e.y))
            return true
        }
    })

    private var mode = IDLE
    private var touched: Node? = null
    private var downX = 0f
    private var downY = 0f
    private var moveStartHit: FloatArray? = null
    private var startPosition = Float3()
    private var startScale = Float3(1f, 1f, 1f)
    private var startRotation = Float3()
    private var startSpan = 1f
    private var startAngle = 0f
    private var scaled = false
    private var rotated = false

    fun applyDisplayGeometry() {
        val hostView = view ?: return
        val running = session ?: return
        if (hostView.width > 0 && hostView.height > 0) {
            running.setDisplayGeometry(hostView.display?.rotation ?: Surface.ROTATION_0, hostView.width, hostView.height)
        }
    }

    fun onTouch(event: MotionEvent): Boolean {
        taps.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mode = IDLE
                downX = event.x
                downY = event.y
                touched = pick(event.x, event.y)
                touched?.let { node ->
                    startPosition = node.position
                    startScale = node.scale
                    startRotation = node.rotation
                    moveStartHit = planeHit(event.x, event.y, node.hitCenter.y)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2 && (mode == IDLE || mode == MOVING)) {
                if (mode == MOVING) gestureListener?.onMoveEnd(MoveGestureDetector(), event, touched)
                mode = TWO_FINGERS
                scaled = false
                rotated = false
                touched?.let { startScale = it.scale; startRotation = it.rotation }
                startSpan = span(event).coerceAtLeast(1f)
                startAngle = angle(event)
            }
            MotionEvent.ACTION_MOVE -> when {
                mode == TWO_FINGERS && event.pointerCount >= 2 -> twoFingers(event)
                mode == IDLE && hypot(event.x - downX, event.y - downY) > touchSlop -> {
                    mode = MOVING
                    drag(event)
                }
                mode == MOVING -> drag(event)
            }
            MotionEvent.ACTION_POINTER_UP -> if (mode == TWO_FINGERS && event.pointerCount == 2) endTwoFingers(event)
            MotionEvent.ACTION_UP -> {
                if (mode == MOVING) gestureListener?.onMoveEnd(MoveGestureDetector(), event, touched)
                if (mode == TWO_FINGERS) endTwoFingers(event)
                mode = IDLE
            }
            MotionEvent.ACTION_CANCEL -> mode = IDLE
        }
        return true
    }

    private fun drag(event: MotionEvent) {
        val node = touched?.takeIf { it.isEditable } ?: return
        val start = moveStartHit ?: return
        val hit = planeHit(event.x, event.y, start[1]) ?: return
        node.position = Float3(startPosition.x + hit[0] - start[0], startPosition.y, startPosition.z + hit[2] - start[2])
    }

    private fun twoFingers(event: MotionEvent) {
        val factor = span(event) / startSpan
        var delta = Math.toDegrees((angle(event) - startAngle).toDouble()).toFloat()
        if (delta > 180f) delta -= 360f
        if (delta < -180f) delta += 360f
        if (kotlin.math.abs(factor - 1f) > 0.05f) scaled = true
        if (kotlin.math.abs(delta) > 5f) rotated = true
        val node = touched?.takeIf { it.isEditable } ?: return
        if (scaled) node.scale = Float3(startScale.x * factor, startScale.y * factor, startScale.z * factor)
        if (rotated) node.rotation = Float3(startRotation.x, startRotation.y - delta, startRotation.z)
    }

    private fun endTwoFingers(event: MotionEvent) {
        if (scaled) gestureListener?.onScaleEnd(ScaleGestureDetector(), event, touched)
        if (rotated) gestureListener?.onRotateEnd(RotateGestureDetector(), event, touched)
        mode = DONE
    }

    private fun span(event: MotionEvent): Float = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))

    private fun angle(event: MotionEvent): Float = atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0))

    /** The camera's view and projection matrices and the view size, or null before a frame. */
    private fun cameraMatrices(): Triple<FloatArray, FloatArray, IntArray>? {
        val camera = frame?.camera ?: return null
        val hostView = view ?: return null
        if (hostView.width <= 0 || hostView.height <= 0) return null
        val viewMatrix = FloatArray(16)
        val projection = FloatArray(16)
        camera.getViewMatrix(viewMatrix, 0)
        camera.getProjectionMatrix(projection, 0, NEAR, FAR)
        return Triple(viewMatrix, projection, intArrayOf(hostView.width, hostView.height))
    }

    /**
     * The touchable child node whose centre, projected to the screen, is nearest to (x, y), within
     * its projected size (at least a fingertip); null when none is.
     */
    fun pick(x: Float, y: Float): Node? {
        val (viewMatrix, projection, size) = cameraMatrices() ?: return null
        return childNodes.toList()
            .filter { it.isTouchable && it.isHittable && !it.isDestroyed }
            .mapNotNull { node ->
                val c = node.hitCenter
                val eye = transform(viewMatrix, c.x, c.y, c.z, 1f)
                val clip = transform(projection, eye[0], eye[1], eye[2], 1f)
                if (clip[3] <= 1e-6f) return@mapNotNull null
                val sx = (clip[0] / clip[3] + 1f) * 0.5f * size[0]
                val sy = (1f - clip[1] / clip[3]) * 0.5f * size[1]
                val radiusPx = maxOf(node.hitRadius * projection[5] * 0.5f * size[1] / clip[3], minTouchRadiusPx)
                val distance = hypot(sx - x, sy - y)
                if (distance <= radiusPx) node to distance else null
            }
            .minByOrNull { it.second }?.first
    }

    /** Where the ray from the camera through pixel (x, y) meets the horizontal plane at [planeY]. */
    private fun planeHit(x: Float, y: Float, planeY: Float): FloatArray? {
        val (v, p, size) = cameraMatrices() ?: return null
        val ndcX = 2f * x / size[0] - 1f
        val ndcY = 1f - 2f * y / size[1]
        // Ray direction in eye space (looking down -Z), then rotated to world space by the
        // transpose of the view matrix's rotation; the camera sits at -R^T t.
        val dx = (ndcX + p[8]) / p[0]
        val dy = (ndcY + p[9]) / p[5]
        val dz = -1f
        val wx = v[0] * dx + v[1] * dy + v[2] * dz
        val wy = v[4] * dx + v[5] * dy + v[6] * dz
        val wz = v[8] * dx + v[9] * dy + v[10] * dz
        val ox = -(v[0] * v[12] + v[1] * v[13] + v[2] * v[14])
        val oy = -(v[4] * v[12] + v[5] * v[13] + v[6] * v[14])
        val oz = -(v[8] * v[12] + v[9] * v[13] + v[10] * v[14])
        if (kotlin.math.abs(wy) < 1e-6f) return null
        val t = (planeY - oy) / wy
        if (t <= 0f) return null
        return floatArrayOf(ox + wx * t, planeY, oz + wz * t)
    }

    /** Column-major 4x4 matrix times (x, y, z, w). */
    private fun transform(m: FloatArray, x: Float, y: Float, z: Float, w: Float): FloatArray =
        FloatArray(4) { row -> m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w }

    private companion object {
        const val NEAR = 0.01f
        const val FAR = 30f
        const val IDLE = 0
        const val MOVING = 1
        const val TWO_FINGERS = 2
        const val DONE = 3
    }
}
