/*
 * Renders the controller's renderable specs as SceneView nodes inside an ARScene hosted by a
 * lazily built ComposeView. SceneContent sets up the engine, loaders, lighting and session
 * callbacks, then collects the controller's renderables and hands each list to syncSceneGraph.
 * That method removes nodes whose ids are no longer wanted and upserts models, markers, path
 * points and text. Per-id maps and per-source model caches are the shared state: the sync fills
 * them, and disposeSceneContent or destroy empties them. Gesture ends and taps flow back out
 * through the public callbacks, with model scale and ground offset converted back to spec units.
 */
package com.seldetia.ar.ui

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.google.android.filament.Engine
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.gltfio.FilamentAsset
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.seldetia.ar.PIKDARSDK
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.LightingMode
import com.seldetia.ar.models.TextAlignment
import com.seldetia.ar.models.WorldTextStyle
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import io.github.sceneview.SceneView
import io.github.sceneview.ar.ARSceneView
import io.github.sceneview.ar.ARScene
import io.github.sceneview.environment.Environment
import io.github.sceneview.loaders.EnvironmentLoader
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.LightNode
import io.github.sceneview.node.ModelNode
import io.github.sceneview.node.Node
import io.github.sceneview.node.SphereNode
import io.github.sceneview.node.ViewNode2
import io.github.sceneview.rememberCollisionSystem
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberEnvironmentLoader
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelLoader
import io.github.sceneview.rememberNodes
import io.github.sceneview.rememberOnGestureListener
import io.github.sceneview.rememberView
import io.github.sceneview.gesture.MoveGestureDetector
import io.github.sceneview.gesture.RotateGestureDetector
import io.github.sceneview.gesture.ScaleGestureDetector
import io.github.sceneview.utils.readBuffer
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sqrt
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.yield

/**
 * One instance owns one ComposeView and its scene state; the controller supplies lighting and
 * renderables and receives bounds and animation updates.
 */
internal class SceneViewRenderer(
    private val context: Context,
    private val controller: SceneGraphController
) {

    companion object {
        /**
         * Read from the app's assets by createStudioEnvironment; if the asset is missing or
         * unreadable, studio mode has no IBL and the directional fallback is used.
         */
        private const val STUDIO_ENVIRONMENT_ASSET = "environments/studio_neutral.hdr"
    }

    // Callbacks that the SDK can set for AR session events and frame updates
    var onSessionCreated: ((Session) -> Unit)? = null
    var onSessionResumed: ((Session) -> Unit)? = null
    var onSessionPaused: ((Session) -> Unit)? = null
    var onSessionFailed: ((Exception) -> Unit)? = null
    var onSessionUpdated: ((Session, Frame) -> Unit)? = null
    /**
     * Receives the name of the ARCore TrackingFailureReason, or null when the scene reports no
     * reason.
     */
    var onTrackingFailureChanged: ((String?) -> Unit)? = null

    // Node interaction callbacks
    var onNodeTapped: ((String) -> Unit)? = null
    /**
     * Called with the node id and, depending on which gesture ended, exactly one of: position
     * (world x, y, z with the model ground offset removed), rotation quaternion (x, y, z, w) or
     * scale in spec units; the other two are null.
     */
    var onNodeTransformChanged: ((String, FloatArray?, FloatArray?, Float?) -> Unit)? = null
    /**
     * Called for taps that hit no named node, with the most recent ARCore frame, so the receiver
     * can hit-test at the event's x, y.
     */
    var onPlaneTap: ((Frame, MotionEvent) -> Unit)? = null
    /**
     * Called with a spec id each time a sync creates a model node or updates one in place.
     */
    var onRenderableNodeReady: ((String) -> Unit)? = null

    /**
     * Set once by ensureView and cleared by destroy; getComposeView throws while it is null.
     */
    private var composeViewRef: ComposeView? = null
    private var latestFrame: Frame? = null
    /**
     * Last non-null attempt id passed to noteLifecycleAttempt; used only to tag session lifecycle
     * log lines.
     */
    private var lifecycleTraceAttemptId: Int? = null

    /**
     * Last quaternion applied per node id by applyRotation; an entry is dropped when its model or
     * text node is removed.
     */
    private val nodeRotationData = mutableMapOf<String, RotationData>()
    /**
     * One record per model spec id, holding the live ModelNode plus the scale and ground data that
     * later syncs compare against and convert with.
     */
    private val modelNodeRecords = mutableMapOf<String, ModelNodeRecord>()
    /**
     * Loaded template assets keyed by resolved location and autoAnimate. Each new model node is an
     * instance created from the template, so while the cache lasts a source is loaded once per
     * key.
     */
    private val modelCacheBySource = mutableMapOf<ModelSourceKey, FilamentAsset>()
    /**
     * Normalization factor and bottom Y measured on the first node built from a source, reused for
     * every later node of that source.
     */
    private val modelTemplateMetricsBySource = mutableMapOf<ModelSourceKey, ModelTemplateMetrics>()
    /**
     * Marker spheres keyed by spec id, and path point spheres keyed by spec id#point#index.
     */
    private val nonModelNodes = mutableMapOf<String, Node>()
    private val textNodes = mutableMapOf<String, ViewNode2>()
    /**
     * Point node ids created for each path spec on its last sync; used to remove stale points and
     * whole paths.
     */
    private val pathNodeIdsBySpec = mutableMapOf<String, List<String>>()
    /**
     * Created on first use. It hosts the TextViews of text nodes and is resumed, paused and
     * destroyed along with the AR session and the renderer.
     */
    internal val viewNodeWindowManager: ViewNode2.WindowManager by lazy {
        ViewNode2.WindowManager(context)
    }

    /**
     * Builds the ComposeView on the first call and returns the same view on every later call.
     * DisposeOnDetachedFromWindow disposes SceneContent's composition when the view is detached,
     * and with it everything SceneContent remembered, including the DisposableEffect that clears
     * the scene.
     */
    fun ensureView(): ComposeView {
        if (composeViewRef == null) {
            Log.d("SceneViewRenderer", "Creating ComposeView for ARScene")
            composeViewRef = ComposeView(context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                setContent {
                    SceneContent()
                }
            }
        }
        return composeViewRef!!
    }

    /**
     * A null id is ignored, so the previous attempt id keeps tagging the logs.
     */
    fun noteLifecycleAttempt(startAttemptId: Int?) {
        if (startAttemptId != null) {
            lifecycleTraceAttemptId = startAttemptId
        }
    }

    /**
     * Formats the log tag: 3 becomes " [attempt=3]" and null becomes an empty string.
     */
    private fun attemptSuffix(startAttemptId: Int?): String {
        return startAttemptId?.let { " [attempt=$it]" }.orEmpty()
    }

    fun getComposeView(): ComposeView {
        return composeViewRef ?: throw IllegalStateException("ComposeView not created yet. Call ensureView() first.")
    }

    /**
     * Destroys the window manager and drops all maps, callbacks and the view reference; nodes are
     * not destroyed here. A later ensureView builds a fresh ComposeView and composition.
     */
    fun destroy() {
        Log.d("SceneViewRenderer", "destroy() called - cleaning up resources")
        // The failure is logged rather than thrown, so the remaining cleanup still runs.
        runCatching { viewNodeWindowManager.destroy() }
            .onFailure { Log.w("SceneViewRenderer", "[DISPOSE] viewNodeWindowManager.destroy() failed: ${it.message}") }
        composeViewRef = null
        nodeRotationData.clear()
        modelNodeRecords.clear()
        modelCacheBySource.clear()
        modelTemplateMetricsBySource.clear()
        nonModelNodes.clear()
        textNodes.clear()
        pathNodeIdsBySpec.clear()
        onSessionCreated = null
        onSessionResumed = null
        onSessionPaused = null
        onSessionFailed = null
        onSessionUpdated = null
        onTrackingFailureChanged = null
        onNodeTapped = null
        onNodeTransformChanged = null
        onPlaneTap = null
        onRenderableNodeReady = null
        latestFrame = null
    }

    /**
     * Stops each animation index on its own, so one failing index does not leave later indices
     * running.
     */
    private fun stopAnimationsForDispose(node: ModelNode) {
        val count = node.animationCount
        for (index in 0 until count) {
            runCatching { node.stopAnimation(index) }
                .onFailure {
                    Log.w(
                        "SceneViewRenderer",
                        "[DISPOSE] Failed to stop animation index=$index on node=${node.name}: ${it.message}"
                    )
                }
        }
    }

    /**
     * Called from SceneContentDisposable when the composition leaves. It destroys every root node
     * and forgets all per-id state and caches, because the cached assets and metrics came from the
     * loaders of the composition that is going away.
     */
    internal fun disposeSceneContent(childNodes: SnapshotStateList<Node>) {
        Log.d(
            "SceneViewRenderer",
            "[DISPOSE] Clearing SceneView content before engine teardown (roots=${childNodes.size}, models=${modelNodeRecords.size}, others=${nonModelNodes.size})"
        )

        // Iterates a copy so the list can be cleared afterwards; a node that fails to destroy is
        // logged and the remaining nodes are still destroyed.
        childNodes.toList().forEach { node ->
            if (node is ModelNode) {
                // Animations on a model node are stopped before destroy is called on it.
                stopAnimationsForDispose(node)
            }
            runCatching { node.destroy() }
                .onFailure {
                    Log.w(
                        "SceneViewRenderer",
                        "[DISPOSE] Failed to destroy node=${node.name}: ${it.message}"
                    )
                }
        }

        childNodes.clear()
        nodeRotationData.clear()
        modelNodeRecords.clear()
        // Cached template assets were loaded through this composition's model loader, so they are
        // not kept for a later composition.
        modelCacheBySource.clear()
        modelTemplateMetricsBySource.clear()
        nonModelNodes.clear()
        textNodes.clear()
        pathNodeIdsBySpec.clear()
        latestFrame = null
    }

    /**
     * Builds one AR scene per composition. Engine, loaders and view are remembered, and the user
     * callbacks are wrapped with rememberUpdatedState so the remembered listeners call whichever
     * callback is set at call time. The renderables flow drives syncSceneGraph until the effect at
     * the end clears the scene.
     */
    @Composable
    private fun SceneContent() {
        val engine = rememberEngine()
        val modelLoader = rememberModelLoader(engine = engine)
        val materialLoader = rememberMaterialLoader(engine = engine)
        val environmentLoader = rememberEnvironmentLoader(engine = engine)
        val view = rememberView(engine = engine)
        val collisionSystem = rememberCollisionSystem(view = view)
        val currentNodeTapped = rememberUpdatedState(onNodeTapped)
        val currentNodeTransform = rememberUpdatedState(onNodeTransformChanged)
        val currentSessionCreated = rememberUpdatedState(onSessionCreated)
        val currentSessionResumed = rememberUpdatedState(onSessionResumed)
        val currentSessionPaused = rememberUpdatedState(onSessionPaused)
        val currentSessionFailed = rememberUpdatedState(onSessionFailed)
        val currentSessionUpdated = rememberUpdatedState(onSessionUpdated)
        val currentOnPlaneTap = rememberUpdatedState(onPlaneTap)
        // Latest frame seen by onSessionUpdated, read by the tap listener to forward empty-space
        // taps; it is null until the first frame arrives, so earlier taps are only logged.
        var localLatestFrame by remember { mutableStateOf<Frame?>(null) }
        val childNodes = rememberNodes()

        // Build the environment and main light explicitly so lighting can be switched by mode.
        val lightingConfig = controller.lightingConfig.value
        // The ARCore environment is built once per composition and is the fallback for every mode.
        val defaultEnvironment = remember {
            ARSceneView.createAREnvironment(engine)
        }
        // Rebuilt only when the mode or IBL intensity changes; null unless the mode is STUDIO and
        // the asset loaded.
        val studioEnvironment = remember(lightingConfig.mode, lightingConfig.iblIntensity) {
            createStudioEnvironment(environmentLoader, lightingConfig)
        }
        // Example: STUDIO with a failed IBL load uses the default AR environment, and REAL_WORLD
        // and DIRECTIONAL always use it.
        val activeEnvironment = when (lightingConfig.mode) {
            LightingMode.STUDIO -> studioEnvironment ?: defaultEnvironment
            LightingMode.REAL_WORLD,
            LightingMode.DIRECTIONAL -> defaultEnvironment
        }
        // A studio request without an IBL is rendered with a directional light config instead, the
        // same fallback logLightingState reports. This config also decides the session's light
        // estimation below.
        val effectiveLightingConfig = if (lightingConfig.mode == LightingMode.STUDIO && studioEnvironment == null) {
            LightingConfig.forMode(LightingMode.DIRECTIONAL)
        } else {
            lightingConfig
        }
        // A new main light node is built whenever the effective config differs from the remembered
        // one.
        val mainLightNode = remember(effectiveLightingConfig) {
            createLightingMainLightNode(engine, effectiveLightingConfig)
        }

        // A tap counts as a node tap when the hit node has a non-empty name, because every node
        // this class creates is given a name; any other tap becomes a plane tap.
        val onPlaneTapListener: (MotionEvent, Node?) -> Unit = remember(currentNodeTapped, currentOnPlaneTap) {
            { motionEvent: MotionEvent, node: Node? ->
                val nodeId = node?.name
                Log.d(
                    "SceneViewRenderer",
                    "[INTERACTION] onSingleTapConfirmed - node: ${node?.name ?: "null"}, editable: ${node?.isEditable}"
                )
                if (!nodeId.isNullOrEmpty()) {
                    Log.d("SceneViewRenderer", "[INTERACTION] Invoking onNodeTapped callback for node: $nodeId")
                    currentNodeTapped.value?.invoke(nodeId)
                } else {
                    Log.d("SceneViewRenderer", "[INTERACTION] Tap on empty space at (${motionEvent.x}, ${motionEvent.y})")
                    val frame = localLatestFrame
                    if (frame != null) {
                        Log.d("SceneViewRenderer", "[INTERACTION] Forwarding tap MotionEvent to SDK for placement mode handling")
                        // Pass the raw MotionEvent so SDK can do proper hit testing with x,y coords
                        currentOnPlaneTap.value?.invoke(frame, motionEvent)
                    } else {
                        Log.w("SceneViewRenderer", "[INTERACTION] No frame available for hit test")
                    }
                }
            }
        }

        // Each gesture-end listener reports only the component its gesture changes and ignores
        // nodes without a name.
        val onMoveEndListener: (MoveGestureDetector, MotionEvent, Node?) -> Unit = remember(currentNodeTransform) {
            { _: MoveGestureDetector, _: MotionEvent, node: Node? ->
                node?.let { movedNode ->
                    val nodeName = movedNode.name
                    if (nodeName != null) {
                        Log.d("SceneViewRenderer", "[INTERACTION] onMoveEnd node=$nodeName")
                        notifyTransform(
                            callback = currentNodeTransform.value,
                            node = movedNode,
                            includePosition = true,
                            includeRotation = false,
                            includeScale = false
                        )
                    }
                }
            }
        }

        val onRotateEndListener: (RotateGestureDetector, MotionEvent, Node?) -> Unit = remember(currentNodeTransform) {
            { _: RotateGestureDetector, _: MotionEvent, node: Node? ->
                node?.let {
                    val nodeName = it.name
                    if (nodeName != null) {
                        Log.d("SceneViewRenderer", "[INTERACTION] onRotateEnd node=$nodeName")
                        notifyTransform(
                            callback = currentNodeTransform.value,
                            node = it,
                            includePosition = false,
                            includeRotation = true,
                            includeScale = false
                        )
                    }
                }
            }
        }

        val onScaleEndListener: (ScaleGestureDetector, MotionEvent, Node?) -> Unit = remember(currentNodeTransform) {
            { _: ScaleGestureDetector, _: MotionEvent, node: Node? ->
                node?.let {
                    val nodeName = it.name
                    if (nodeName != null) {
                        Log.d("SceneViewRenderer", "[INTERACTION] onScaleEnd node=$nodeName")
                        notifyTransform(
                            callback = currentNodeTransform.value,
                            node = it,
                            includePosition = false,
                            includeRotation = false,
                            includeScale = true
                        )
                    }
                }
            }
        }

        val gestureListener = rememberOnGestureListener(
            onSingleTapConfirmed = onPlaneTapListener,
            onMoveEnd = onMoveEndListener,
            onRotateEnd = onRotateEndListener,
            onScaleEnd = onScaleEndListener
        )

        // Rebuilt with the effective lighting config. ARCore HDR light estimation is requested
        // only in REAL_WORLD, so a studio request that falls back to directional keeps estimation
        // off.
        val onSessionConfiguration: (Session, Config) -> Unit = remember(effectiveLightingConfig) {
            { session: Session, config: Config ->
                val shouldUseARCoreEstimation = when (effectiveLightingConfig.mode) {
                    LightingMode.REAL_WORLD -> true
                    LightingMode.STUDIO,
                    LightingMode.DIRECTIONAL -> false
                }
                config.lightEstimationMode = if (shouldUseARCoreEstimation) {
                    Config.LightEstimationMode.ENVIRONMENTAL_HDR
                } else {
                    Config.LightEstimationMode.DISABLED
                }
                // Instant placement and horizontal plane finding are the same for every mode.
                config.instantPlacementMode = Config.InstantPlacementMode.LOCAL_Y_UP
                config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                // Depth falls back to DISABLED on devices without automatic depth support.
                config.depthMode = if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                    Config.DepthMode.AUTOMATIC
                } else {
                    Config.DepthMode.DISABLED
                }
                // Queried each time the session is configured, so the geospatial choice reflects
                // the SDK state at that moment.
                val shouldEnableGeospatial = PIKDARSDK.shouldEnableGeospatialOnSessionStart()
                if (shouldEnableGeospatial) {
                    Log.d("SceneViewRenderer", "[SESSION-CONFIG] geospatialMode=ENABLED (navigation/geospatial flow)")
                    config.geospatialMode = Config.GeospatialMode.ENABLED
                } else {
                    Log.d("SceneViewRenderer", "[SESSION-CONFIG] geospatialMode=DISABLED (default tap-to-place flow)")
                    config.geospatialMode = Config.GeospatialMode.DISABLED
                }
            }
        }

        val onSessionCreatedListener: (Session) -> Unit = remember(currentSessionCreated) {
            { session: Session ->
                Log.d("SceneViewRenderer", "AR Session created${attemptSuffix(lifecycleTraceAttemptId)}")
                currentSessionCreated.value?.invoke(session)
            }
        }

        val onSessionResumedListener: (Session) -> Unit = remember(currentSessionResumed) {
            { session: Session ->
                Log.d("SceneViewRenderer", "AR Session resumed by ARScene${attemptSuffix(lifecycleTraceAttemptId)} - camera should be rendering")
                // The text window manager follows the session: it is resumed here with the
                // ComposeView and paused in the paused listener. If no view exists, getComposeView
                // throws, and runCatching turns that into a logged warning.
                runCatching { viewNodeWindowManager.resume(getComposeView()) }
                    .onFailure { Log.w("SceneViewRenderer", "[LIFECYCLE] viewNodeWindowManager.resume() failed: ${it.message}") }
                currentSessionResumed.value?.invoke(session)
            }
        }

        val onSessionPausedListener: (Session) -> Unit = remember(currentSessionPaused) {
            { session: Session ->
                Log.d("SceneViewRenderer", "AR Session paused by ARScene${attemptSuffix(lifecycleTraceAttemptId)}")
                // A failed pause is logged, and the user callback still runs.
                runCatching { viewNodeWindowManager.pause() }
                    .onFailure { Log.w("SceneViewRenderer", "[LIFECYCLE] viewNodeWindowManager.pause() failed: ${it.message}") }
                currentSessionPaused.value?.invoke(session)
            }
        }

        val onSessionFailedListener: (Exception) -> Unit = remember(currentSessionFailed) {
            { exception: Exception ->
                Log.e("SceneViewRenderer", "AR Session failed${attemptSuffix(lifecycleTraceAttemptId)}: ${exception.message}")
                currentSessionFailed.value?.invoke(exception)
            }
        }

        val onSessionUpdatedListener: (Session, Frame) -> Unit = remember(currentSessionUpdated) {
            { session: Session, frame: Frame ->
                // Store the frame for hit testing
                localLatestFrame = frame
                currentSessionUpdated.value?.invoke(session, frame)
            }
        }

        // Reads the onTrackingFailureChanged field at call time instead of going through
        // rememberUpdatedState, and passes the reason's enum name or null.
        val onTrackingFailureListener: (TrackingFailureReason?) -> Unit = remember {
            { reason: TrackingFailureReason? ->
                onTrackingFailureChanged?.invoke(reason?.name)
            }
        }

        // Create ARScene that handles AR session lifecycle
        ARScene(
            modifier = Modifier.fillMaxSize(),
            engine = engine,
            modelLoader = modelLoader,
            materialLoader = materialLoader,
            environmentLoader = environmentLoader,
            environment = activeEnvironment,
            mainLightNode = mainLightNode,
            view = view,
            planeRenderer = true,
            collisionSystem = collisionSystem,
            childNodes = childNodes,
            sessionConfiguration = onSessionConfiguration,
            onGestureListener = gestureListener,
            onSessionCreated = onSessionCreatedListener,
            onSessionResumed = onSessionResumedListener,
            onSessionPaused = onSessionPausedListener,
            onSessionFailed = onSessionFailedListener,
            onSessionUpdated = onSessionUpdatedListener,
            onTrackingFailureChanged = onTrackingFailureListener
        )

        // Reruns on each new lighting config or studio environment; it logs the state and warns
        // only when studio was requested and no IBL exists.
        LaunchedEffect(lightingConfig, studioEnvironment) {
            logLightingState(lightingConfig, studioEnvironment)
            if (lightingConfig.mode != LightingMode.STUDIO) return@LaunchedEffect
            if (studioEnvironment != null) return@LaunchedEffect

            Log.w("SceneViewRenderer", "[Lighting] Studio mode requested but no effective IBL environment could be loaded")
        }

        // Keyed on the controller, so it starts once per composition. snapshotFlow emits a copied
        // list whenever the renderables change, and conflate drops intermediate lists while a sync
        // is still running, so the newest list is the one synced next.
        LaunchedEffect(controller) {
            snapshotFlow { controller.renderables.toList() }
                .conflate()
                .collect(SpecSyncCollector(this@SceneViewRenderer, childNodes, engine, modelLoader, materialLoader))
        }

        // Clear scene content before the engine is torn down.
        DisposableEffect(childNodes) {
            SceneContentDisposable(this, this@SceneViewRenderer, childNodes)
        }
    }

    /**
     * Returns null for any mode other than STUDIO, and also when reading or parsing the HDR asset
     * throws, which lets callers fall back to the default environment. IBL intensity is
     * STUDIO_IBL_INTENSITY_LUX times iblIntensity, with iblIntensity floored at 0.01; no skybox is
     * created.
     */
    private fun createStudioEnvironment(
        environmentLoader: EnvironmentLoader,
        config: LightingConfig
    ): Environment? {
        if (config.mode != LightingMode.STUDIO) return null

        return runCatching {
            environmentLoader.createHDREnvironment(
                buffer = context.assets.readBuffer(STUDIO_ENVIRONMENT_ASSET),
                indirectLightApply = {
                    intensity(LightingConfig.STUDIO_IBL_INTENSITY_LUX * config.iblIntensity.coerceAtLeast(0.01f))
                },
                createSkybox = false
            )
        }.onFailure {
            Log.w(
                "SceneViewRenderer",
                "[Lighting] Failed to load studio IBL asset=$STUDIO_ENVIRONMENT_ASSET: ${it.message}"
            )
        }.getOrNull()
    }

    /**
     * Picks the config for the single directional main light. STUDIO uses its config only when
     * enabled. DIRECTIONAL keeps its config but replaces a non-positive intensity with
     * LEGACY_DIRECTIONAL_INTENSITY_LUX. Anything else, including a disabled STUDIO config and
     * REAL_WORLD, uses the REAL_WORLD defaults at SceneView's default main light intensity.
     */
    private fun createLightingMainLightNode(
        engine: com.google.android.filament.Engine,
        config: LightingConfig
    ): LightNode {
        val effectiveConfig = when {
            config.mode == LightingMode.STUDIO && config.enabled -> config
            config.mode == LightingMode.DIRECTIONAL -> config.copy(
                intensityLux = if (config.intensityLux <= 0f) LightingConfig.LEGACY_DIRECTIONAL_INTENSITY_LUX else config.intensityLux
            )
            else -> LightingConfig.forMode(LightingMode.REAL_WORLD).copy(
                intensityLux = SceneView.DEFAULT_MAIN_LIGHT_INTENSITY
            )
        }
        val direction = normalizedLightDirection(effectiveConfig.direction)
        return LightNode(
            engine = engine,
            type = LightManager.Type.DIRECTIONAL
        ) {
            // Only the red, green and blue of the packed colour are used, each scaled to 0..1: 255
            // becomes 1.0 and 128 about 0.502. Alpha is ignored.
            color(
                android.graphics.Color.red(effectiveConfig.color) / 255f,
                android.graphics.Color.green(effectiveConfig.color) / 255f,
                android.graphics.Color.blue(effectiveConfig.color) / 255f
            )
            intensity(effectiveConfig.intensityLux)
            direction(direction[0], direction[1], direction[2])
            // Shadows need both castShadows and enabled.
            castShadows(effectiveConfig.castShadows && effectiveConfig.enabled)
        }
    }

    /**
     * Returns a unit-length copy of the first three components. Shorter arrays use the default (0,
     * -1, -0.2), which normalizes to about (0, -0.981, -0.196). The 0.0001 length floor keeps a
     * zero vector from dividing by zero and leaves it zero.
     */
    private fun normalizedLightDirection(direction: FloatArray): FloatArray {
        val dir = if (direction.size >= 3) direction.copyOf(3) else floatArrayOf(0f, -1f, -0.2f)
        val length = sqrt((dir[0] * dir[0]) + (dir[1] * dir[1]) + (dir[2] * dir[2])).coerceAtLeast(0.0001f)
        dir[0] /= length
        dir[1] /= length
        dir[2] /= length
        return dir
    }

    /**
     * Makes the scene match specs in two passes: first every node whose id is absent from the new
     * list is removed, then each spec is upserted in list order. Ids are tracked per kind in
     * separate maps. A path spec with id route and three points claims route#point#0,
     * route#point#1 and route#point#2.
     */
    internal suspend fun syncSceneGraph(
        specs: List<SceneGraphController.RenderableSpec>,
        childNodes: SnapshotStateList<Node>,
        engine: Engine,
        modelLoader: ModelLoader,
        materialLoader: MaterialLoader
    ) {
        val desiredModelIds = mutableSetOf<String>()
        val desiredOtherNodeIds = mutableSetOf<String>()
        val desiredTextNodeIds = mutableSetOf<String>()
        val desiredPathSpecIds = mutableSetOf<String>()

        specs.forEach { spec ->
            when (spec) {
                is SceneGraphController.RenderableSpec.ModelRenderableSpec -> desiredModelIds += spec.id
                is SceneGraphController.RenderableSpec.MarkerRenderableSpec -> desiredOtherNodeIds += spec.id
                is SceneGraphController.RenderableSpec.PathRenderableSpec -> {
                    desiredPathSpecIds += spec.id
                    // Point ids go into the other-node set so the marker cleanup below keeps them.
                    spec.points.forEachIndexed { index, _ ->
                        desiredOtherNodeIds += "${spec.id}#point#$index"
                    }
                }
                is SceneGraphController.RenderableSpec.TextRenderableSpec -> desiredTextNodeIds += spec.id
            }
        }

        var removedAnyNode = false
        // A path spec that disappeared takes all its recorded point nodes with it.
        pathNodeIdsBySpec.keys
            .filterNot { it in desiredPathSpecIds }
            .forEach { staleSpecId ->
                removedAnyNode = true
                pathNodeIdsBySpec.remove(staleSpecId)?.forEach { pointNodeId ->
                    removeNonModelNode(pointNodeId, childNodes)
                }
            }

        // Removing a model only detaches its node from childNodes; template assets and metrics
        // stay cached for reuse.
        modelNodeRecords.keys
            .filterNot { it in desiredModelIds }
            .forEach { staleId ->
                removedAnyNode = true
                modelNodeRecords.remove(staleId)?.let { record ->
                    childNodes.remove(record.node)
                }
                nodeRotationData.remove(staleId)
            }

        // The stale keys are collected into a list before removal changes nonModelNodes.
        nonModelNodes.keys
            .filterNot { it in desiredOtherNodeIds }
            .toList()
            .forEach { staleId ->
                removedAnyNode = true
                removeNonModelNode(staleId, childNodes)
            }

        textNodes.keys
            .filterNot { it in desiredTextNodeIds }
            .toList()
            .forEach { staleId ->
                removedAnyNode = true
                removeTextNode(staleId, childNodes)
            }

        // After any removal the coroutine yields once, so other work on the same dispatcher runs
        // with the removals applied before new nodes are added.
        if (removedAnyNode) {
            yield()
        }

        specs.forEach { spec ->
            when (spec) {
                is SceneGraphController.RenderableSpec.ModelRenderableSpec ->
                    upsertModelNode(spec, childNodes, modelLoader)

                is SceneGraphController.RenderableSpec.MarkerRenderableSpec ->
                    upsertMarkerNode(spec, childNodes, engine, materialLoader)

                is SceneGraphController.RenderableSpec.PathRenderableSpec -> {
                    val pointIds = mutableListOf<String>()
                    // One colour material instance is created per path per sync and shared by all
                    // of its points.
                    val pointMaterial = materialLoader.createColorInstance(spec.color.toSceneColor())

                    spec.points.forEachIndexed { index, point ->
                        val pointNodeId = "${spec.id}#point#$index"
                        pointIds += pointNodeId
                        upsertPathPointNode(
                            nodeId = pointNodeId,
                            point = point,
                            radius = spec.pointRadius,
                            childNodes = childNodes,
                            engine = engine,
                            materialInstance = pointMaterial
                        )
                    }

                    // Drops ids recorded on the last sync that this sync did not produce, then
                    // records the new list. For example, a path shrinking from five points to
                    // three loses #3 and #4.
                    pathNodeIdsBySpec[spec.id].orEmpty()
                        .filterNot { it in pointIds }
                        .forEach { staleNodeId ->
                            removeNonModelNode(staleNodeId, childNodes)
                        }
                    pathNodeIdsBySpec[spec.id] = pointIds
                }

                is SceneGraphController.RenderableSpec.TextRenderableSpec ->
                    upsertTextNode(spec, childNodes, engine, materialLoader)
            }
        }
    }

    /**
     * Reuses the live node when the spec still names the same file and autoAnimate value and the
     * node is still attached; otherwise a new node is built. If loading fails, the method returns
     * without a new record, so any old node stays and the next sync tries again.
     */
    private suspend fun upsertModelNode(
        spec: SceneGraphController.RenderableSpec.ModelRenderableSpec,
        childNodes: SnapshotStateList<Node>,
        modelLoader: ModelLoader
    ) {
        val requestedScale = spec.scaleToUnits ?: 1.0f
        val existing = modelNodeRecords[spec.id]
        if (
            existing != null &&
            existing.filePath == spec.filePath &&
            existing.autoAnimate == spec.autoAnimate
        ) {
            // A record whose node was removed from the scene elsewhere is discarded, and the node
            // is rebuilt from the spec.
            if (!childNodes.contains(existing.node)) {
                Log.w(
                    "SceneViewRenderer",
                    "[NODE-CREATE] Cached node detached from scene for spec.id=${spec.id}; recreating node"
                )
                modelNodeRecords.remove(spec.id)
            } else {
                updateModelNodeFromSpec(
                    record = existing,
                    spec = spec
                )
                onRenderableNodeReady?.invoke(spec.id)
                // An animation command is carried out once and then cleared in the controller by
                // its command id.
                spec.animationCommand?.let { command ->
                    handleAnimationCommand(
                        node = existing.node,
                        command = command,
                        spec = spec,
                        controller = controller
                    )
                    controller.clearAnimationCommand(spec.id, spec.animationCommandId)
                }
                return
            }
        }

        Log.d("SceneViewRenderer", "[NODE-CREATE] Creating ModelNode for spec.id: ${spec.id}, editable: ${spec.editable}, filePath: ${spec.filePath}")
        val location = resolveModelLocation(spec.filePath)
        val sourceKey = ModelSourceKey(
            resolvedModelLocation = location,
            autoAnimate = spec.autoAnimate
        )
        Log.d(
            "SceneViewRenderer",
            "[NODE-CREATE] Resolved model location=$location autoAnimate=${spec.autoAnimate} scaleToUnits=$requestedScale"
        )
        // The first successful load for a source key is cached. A failed load is logged, not
        // cached, and retried for the next node built from that key.
        val templateAsset = modelCacheBySource[sourceKey] ?: run {
            val loadedAsset = try {
                modelLoader.loadModel(location)
            } catch (err: Exception) {
                Log.w("SceneViewRenderer", "[NODE-CREATE] Failed model cache load for location=$location: ${err.message}")
                null
            }
            if (loadedAsset != null) {
                modelCacheBySource[sourceKey] = loadedAsset
            }
            loadedAsset
        }

        // Each node gets its own instance of the template. If there is no template or instancing
        // returns null, the model is loaded directly as a single instance; a failure there logs
        // whether the file exists, its size and whether it is readable, then gives up.
        val instance = templateAsset?.let { modelLoader.createInstance(it) }
            ?: try {
                modelLoader.loadModelInstance(location)
            } catch (error: Exception) {
                val file = File(spec.filePath)
                Log.e(
                    "SceneViewRenderer",
                    "[NODE-CREATE] ❌ Failed to load model instance: ${error.message}, location=$location, rawPath=${spec.filePath}, exists=${file.exists()}, size=${if (file.exists()) file.length() else -1L}, readable=${file.canRead()}",
                    error
                )
                null
            }

        instance ?: return

        val node = ModelNode(
            modelInstance = instance,
            autoAnimate = spec.autoAnimate,
            scaleToUnits = requestedScale
        ).apply {
            name = spec.id
            // The node's own scale starts at 1; applyRequestedScale sets the final uniform scale
            // once the normalization factor is known.
            scale = Float3(1f, 1f, 1f)
        }

        // The previous node for this id is removed only now, after the replacement instance
        // exists.
        existing?.let { childNodes.remove(it.node) }

        // NaN makes the first applyRequestedScale always apply the requested scale.
        val record = ModelNodeRecord(
            node = node,
            filePath = spec.filePath,
            initialRequestedScaleToUnits = requestedScale,
            requestedScaleToUnits = Float.NaN,
            autoAnimate = spec.autoAnimate
        )

        // Bounds are measured on the first node built from this source while its scale is still 1,
        // and the result is reused by every later node of that source.
        val cachedTemplateMetrics = modelTemplateMetricsBySource[sourceKey] ?: run {
            val bounds = captureModelBounds(node)
            ModelTemplateMetrics(
                normalizationFactor = computeAutoNormalizationFactor(node, bounds),
                modelMinY = bounds.minY
            ).also {
                modelTemplateMetricsBySource[sourceKey] = it
            }
        }

        // These must be on the record before updateModelNodeFromSpec, because scaling and
        // grounding read them.
        record.modelMinY = cachedTemplateMetrics.modelMinY
        record.normalizationFactor = cachedTemplateMetrics.normalizationFactor

        updateModelNodeFromSpec(record, spec)

        modelNodeRecords[spec.id] = record
        childNodes.add(node)
        onRenderableNodeReady?.invoke(spec.id)
        Log.d(
            "SceneViewRenderer",
            "[NODE-CREATE] ✅ ModelNode created - name: ${node.name}, editable: ${node.isEditable}, position: [${node.position.x}, ${node.position.y}, ${node.position.z}]"
        )
        Log.d(
            "SceneViewRenderer",
            "[NODE-CREATE] Node animationCount=${node.animationCount} materialVariants=${node.materialVariantNames.size}"
        )
        logModelDiagnostics("create", record)

        spec.animationCommand?.let { command ->
            handleAnimationCommand(
                node = node,
                command = command,
                spec = spec,
                controller = controller
            )
            controller.clearAnimationCommand(spec.id, spec.animationCommandId)
        }
    }

    /**
     * Scale is applied before position because the ground offset depends on the node's Y scale.
     * Bounds are published last so they reflect the final scale and position.
     */
    private fun updateModelNodeFromSpec(
        record: ModelNodeRecord,
        spec: SceneGraphController.RenderableSpec.ModelRenderableSpec
    ) {
        record.node.isEditable = spec.editable
        applyRotation(record.node, spec.id, spec.rotation)
        applyRequestedScale(record, spec.scaleToUnits ?: 1.0f)
        applyPosition(record, spec.position)
        publishModelBounds(record)
    }

    /**
     * Missing components default to 0. The ground offset lifts the node so its lowest point sits
     * at the spec's Y. The write is skipped unless an axis moved by more than 0.0005, so an
     * unchanged spec leaves the node alone on every sync.
     */
    private fun applyPosition(record: ModelNodeRecord, position: FloatArray) {
        val node = record.node
        val x = position.getOrNull(0) ?: 0f
        val y = position.getOrNull(1) ?: 0f
        val z = position.getOrNull(2) ?: 0f
        val groundedY = y + computeGroundOffsetY(record)
        val current = node.position
        if (
            kotlin.math.abs(current.x - x) > 0.0005f ||
            kotlin.math.abs(current.y - groundedY) > 0.0005f ||
            kotlin.math.abs(current.z - z) > 0.0005f
        ) {
            node.position = Float3(x, groundedY, z)
        }
    }

    /**
     * A missing quaternion component defaults to the identity rotation (0, 0, 0, 1). The original
     * quaternion is kept in nodeRotationData.
     */
    private fun applyRotation(node: Node, nodeId: String, rotation: FloatArray) {
        val qx = rotation.getOrNull(0) ?: 0f
        val qy = rotation.getOrNull(1) ?: 0f
        val qz = rotation.getOrNull(2) ?: 0f
        val qw = rotation.getOrNull(3) ?: 1f
        val euler = quaternionToEulerDegrees(qx, qy, qz, qw)
        val x = euler[0]
        val y = euler[1]
        val z = euler[2]
        // The node is written only when an Euler angle changed by more than 0.0005 degrees; the
        // quaternion is recorded either way.
        val current = node.rotation
        if (
            kotlin.math.abs(current.x - x) > 0.0005f ||
            kotlin.math.abs(current.y - y) > 0.0005f ||
            kotlin.math.abs(current.z - z) > 0.0005f
        ) {
            node.rotation = Float3(x, y, z)
        }
        nodeRotationData[nodeId] = RotationData(floatArrayOf(qx, qy, qz, qw))
    }

    /**
     * Converts a quaternion to roll, pitch and yaw about x, y and z in degrees. A |sinp| at or
     * beyond 1 is pinned to ±90° pitch, which keeps asin in its domain. Example: (0, 0, 0.7071,
     * 0.7071) gives roll 0, pitch 0 and yaw atan2(1, 0) = 90°.
     */
    private fun quaternionToEulerDegrees(x: Float, y: Float, z: Float, w: Float): FloatArray {
        val sinrCosp = 2f * (w * x + y * z)
        val cosrCosp = 1f - 2f * (x * x + y * y)
        val roll = atan2(sinrCosp.toDouble(), cosrCosp.toDouble()).toFloat()

        val sinp = 2f * (w * y - z * x)
        val pitch = if (kotlin.math.abs(sinp) >= 1f) {
            (PI.toFloat() / 2f) * sinp.sign
        } else {
            asin(sinp.toDouble()).toFloat()
        }

        val sinyCosp = 2f * (w * z + x * y)
        val cosyCosp = 1f - 2f * (y * y + z * z)
        val yaw = atan2(sinyCosp.toDouble(), cosyCosp.toDouble()).toFloat()

        return floatArrayOf(
            Math.toDegrees(roll.toDouble()).toFloat(),
            Math.toDegrees(pitch.toDouble()).toFloat(),
            Math.toDegrees(yaw.toDouble()).toFloat()
        )
    }

    /**
     * The inverse of quaternionToEulerDegrees: roll, pitch and yaw in degrees back to an x, y, z,
     * w quaternion.
     */
    private fun eulerDegreesToQuaternion(roll: Float, pitch: Float, yaw: Float): FloatArray {
        // Half angles in radians. For (0, 0, 90), cr = cp = 1 and cy = sy ≈ 0.7071, so the result
        // is (0, 0, 0.7071, 0.7071), which the forward conversion maps back to yaw 90°.
        val cr = kotlin.math.cos(Math.toRadians(roll / 2.0))
        val sr = kotlin.math.sin(Math.toRadians(roll / 2.0))
        val cp = kotlin.math.cos(Math.toRadians(pitch / 2.0))
        val sp = kotlin.math.sin(Math.toRadians(pitch / 2.0))
        val cy = kotlin.math.cos(Math.toRadians(yaw / 2.0))
        val sy = kotlin.math.sin(Math.toRadians(yaw / 2.0))
        return floatArrayOf(
            (sr * cp * cy - cr * sp * sy).toFloat(),
            (cr * sp * cy + sr * cp * sy).toFloat(),
            (cr * cp * sy - sr * sp * cy).toFloat(),
            (cr * cp * cy + sr * sp * sy).toFloat()
        )
    }

    /**
     * Sets the node's uniform scale to requestedScaleToUnits times the normalization factor,
     * clamped to 0.0005..50. Example: requested 0.5 with factor 0.25 gives a local scale of 0.125,
     * and notifyTransform divides by the same factor to report 0.5 back. A request within 0.0005
     * of the last applied one returns early.
     */
    private fun applyRequestedScale(record: ModelNodeRecord, requestedScaleToUnits: Float) {
        if (kotlin.math.abs(requestedScaleToUnits - record.requestedScaleToUnits) <= 0.0005f) {
            return
        }
        // The factor is clamped to 1e-5..1000 here and in notifyTransform, so both directions of
        // the conversion use the same value.
        val normalizationFactor = record.normalizationFactor.coerceIn(1e-5f, 1000f)
        val previousRequested = record.requestedScaleToUnits
        val localUniformScale = (requestedScaleToUnits * normalizationFactor).coerceIn(0.0005f, 50f)
        val apiScale = (localUniformScale / normalizationFactor).coerceAtLeast(0.0005f)
        val current = record.node.scale
        if (
            kotlin.math.abs(current.x - localUniformScale) > 0.0005f ||
            kotlin.math.abs(current.y - localUniformScale) > 0.0005f ||
            kotlin.math.abs(current.z - localUniformScale) > 0.0005f
        ) {
            record.node.scale = Float3(localUniformScale, localUniformScale, localUniformScale)
            Log.d(
                "SceneViewRenderer",
                "[SCALE] Updated node=${record.node.name} previousRequested=$previousRequested requested=$requestedScaleToUnits normalizationFactor=$normalizationFactor local=$localUniformScale api=$apiScale"
            )
        }
        // Stored even when the node already had the right scale, so the early return covers the
        // next identical request.
        record.requestedScaleToUnits = requestedScaleToUnits
        logModelDiagnostics("scale-update", record)
    }

    /**
     * Logs bounds, scale, position and ground offset. inferredBottomWorldY is position Y plus
     * modelMinY times Y scale: Y 0.2 with modelMinY -0.5 at scale 0.4 gives 0.0.
     */
    private fun logModelDiagnostics(stage: String, record: ModelNodeRecord) {
        val node = record.node
        val bounds = captureModelBounds(node)
        val bboxMin = bounds.min
        val bboxMax = bounds.max
        val bboxCenter = bounds.center
        val bboxSize = bounds.size
        val largestDimension = bounds.largestDimension
        val localScale = node.scale
        val worldPosition = node.position

        val inferredBottomOffsetY = record.modelMinY?.let { it * localScale.y }
        val inferredBottomWorldY = inferredBottomOffsetY?.let { worldPosition.y + it }
        val groundOffsetY = computeGroundOffsetY(record)

        Log.d(
            "SceneViewRenderer",
            "[MODEL-DIAG][$stage] node=${node.name} " +
                "initialRequestedScale=${formatFloat(record.initialRequestedScaleToUnits)} " +
                "requestedScaleToUnits=${formatFloat(record.requestedScaleToUnits)} " +
                "normalizationFactor=${formatFloat(record.normalizationFactor)} " +
                "localScale=${formatVec3(floatArrayOf(localScale.x, localScale.y, localScale.z))} " +
                "position=${formatVec3(floatArrayOf(worldPosition.x, worldPosition.y, worldPosition.z))} " +
                "groundOffsetY=${formatFloat(groundOffsetY)} " +
                "bboxMin=${formatVec3(bboxMin)} " +
                "bboxMax=${formatVec3(bboxMax)} " +
                "bboxCenter=${formatVec3(bboxCenter)} " +
                "bboxSize=${formatVec3(bboxSize)} " +
                "bboxLargest=${formatFloat(largestDimension)} " +
                "modelMinY=${formatFloat(record.modelMinY)} " +
                "inferredBottomOffsetY=${formatFloat(inferredBottomOffsetY)} " +
                "inferredBottomWorldY=${formatFloat(inferredBottomWorldY)} " +
                "bboxRaw=${node.boundingBox}"
        )
    }

    /**
     * Reports bounds to the controller in world terms: each local size and centre axis is
     * multiplied by the node scale, and the centre is offset by the node position. Example: local
     * size (2, 1, 2) at scale 0.5 gives world size (1, 0.5, 1). Nothing is published for an
     * unnamed node, an unknown size, or when every world dimension is at most 0.0001.
     */
    private fun publishModelBounds(record: ModelNodeRecord) {
        val node = record.node
        val nodeId = node.name ?: return
        val snapshot = captureModelBounds(node)
        val localSize = snapshot.size ?: return
        val localCenter = snapshot.center ?: floatArrayOf(0f, 0f, 0f)
        val scale = node.scale
        val position = node.position
        val localScale = floatArrayOf(scale.x, scale.y, scale.z)
        val worldSize = floatArrayOf(
            abs(localSize[0] * scale.x),
            abs(localSize[1] * scale.y),
            abs(localSize[2] * scale.z)
        )
        val worldCenter = floatArrayOf(
            position.x + (localCenter[0] * scale.x),
            position.y + (localCenter[1] * scale.y),
            position.z + (localCenter[2] * scale.z)
        )

        if (max(worldSize[0], max(worldSize[1], worldSize[2])) <= 0.0001f) return
        controller.setAssetBounds(
            id = nodeId,
            bounds = SceneGraphController.AssetBoundsSnapshot(
                localSize = localSize,
                localCenter = localCenter,
                worldSize = worldSize,
                worldCenter = worldCenter,
                appliedScale = localScale
            )
        )
    }

    /**
     * Reads the bounding box by reflection and accepts several member names. Size is max minus
     * min, or else twice the extents, so any extents value is read as half sizes. minY is min's Y,
     * or else centre Y minus half the Y size: centre 0.5 with size 1 gives 0.
     */
    private fun captureModelBounds(node: ModelNode): ModelBoundsSnapshot {
        val bbox = node.boundingBox
        val min = extractVec3Property(bbox, listOf("min", "getMin"))
        val max = extractVec3Property(bbox, listOf("max", "getMax"))
        val center = extractVec3Property(bbox, listOf("center", "getCenter"))
        val extents = extractVec3Property(
            bbox,
            listOf("extents", "getExtents", "halfExtent", "getHalfExtent", "halfExtents", "getHalfExtents")
        )
        val size = when {
            min != null && max != null -> floatArrayOf(max[0] - min[0], max[1] - min[1], max[2] - min[2])
            extents != null -> floatArrayOf(extents[0] * 2f, extents[1] * 2f, extents[2] * 2f)
            else -> null
        }
        val largestDimension = size?.maxOrNull()
        val minY = min?.getOrNull(1) ?: center?.getOrNull(1)?.let { centerY ->
            val sizeY = size?.getOrNull(1)
            if (sizeY != null) centerY - (sizeY * 0.5f) else null
        }
        return ModelBoundsSnapshot(min, max, center, size, largestDimension, minY)
    }

    /**
     * Returns the factor that scales the model's largest dimension to the configured target size:
     * a target of 1 m with a largest dimension of 2.5 gives 0.4, clamped to 1e-4..500. Disabled
     * auto-scale, unknown bounds, or a dimension of 0.0001 or less give 1.
     */
    private fun computeAutoNormalizationFactor(node: ModelNode, bounds: ModelBoundsSnapshot): Float {
        val settings = PIKDARSDK.getAutoScaleSettings()
        if (!settings.enabled) return 1.0f

        val largestDimension = bounds.largestDimension ?: return 1.0f
        if (largestDimension <= 0.0001f) return 1.0f

        val targetScale = settings.targetScaleMeters.coerceAtLeast(0.001f)
        val factor = (targetScale / largestDimension).coerceIn(1e-4f, 500f)
        if (settings.debugMode) {
            Log.d(
                "SceneViewRenderer",
                "[AUTO-SCALE] node=${node.name} targetScale=${formatFloat(targetScale)}m largestDimension=${formatFloat(largestDimension)} normalizationFactor=${formatFloat(factor)}"
            )
        }
        return factor
    }

    /**
     * Returns how far to lift the node so its bottom sits at the requested Y: modelMinY -0.5 at Y
     * scale 0.4 gives 0.2. An unknown modelMinY gives 0, and the result is clamped to -2..2.
     */
    private fun computeGroundOffsetY(record: ModelNodeRecord): Float {
        val modelMinY = record.modelMinY ?: return 0f
        val offset = -(modelMinY * record.node.scale.y)
        return offset.coerceIn(-2f, 2f)
    }

    /**
     * Returns the first listed member that yields three numbers. If none does, the target itself
     * is read as a vector, so an object with x, y and z still counts.
     */
    private fun extractVec3Property(target: Any?, memberNames: List<String>): FloatArray? {
        if (target == null) return null
        for (memberName in memberNames) {
            val value = readMember(target, memberName)
            extractVec3(value)?.let { return it }
        }
        return extractVec3(target)
    }

    /**
     * Accepts float or double arrays and lists with at least three numbers, using the first three,
     * or any object exposing x, y and z; anything else gives null.
     */
    private fun extractVec3(value: Any?): FloatArray? {
        if (value == null) return null
        return when (value) {
            is FloatArray -> if (value.size >= 3) floatArrayOf(value[0], value[1], value[2]) else null
            is DoubleArray -> if (value.size >= 3) {
                floatArrayOf(
                    value[0].toFloat(),
                    value[1].toFloat(),
                    value[2].toFloat()
                )
            } else {
                null
            }
            is List<*> -> {
                if (value.size < 3) return null
                val x = (value[0] as? Number)?.toFloat()
                val y = (value[1] as? Number)?.toFloat()
                val z = (value[2] as? Number)?.toFloat()
                if (x != null && y != null && z != null) floatArrayOf(x, y, z) else null
            }
            else -> {
                val x = readNumber(value, "x")
                val y = readNumber(value, "y")
                val z = readNumber(value, "z")
                if (x != null && y != null && z != null) floatArrayOf(x, y, z) else null
            }
        }
    }

    /**
     * Tries the member name, then its getter form (x, then getX), and converts the result with the
     * local toFloat.
     */
    private fun readNumber(target: Any, memberName: String): Float? {
        readMember(target, memberName)?.toFloat()?.let { return it }
        val getterName = "get" + memberName.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
        }
        return readMember(target, getterName)?.toFloat()
    }

    /**
     * Looks for a public no-argument method matching the name case-insensitively, inherited ones
     * included. Failing that, it looks for a declared field, then a public field, and makes the
     * field accessible before reading it. Any exception while invoking or reading, or no match at
     * all, yields null.
     */
    private fun readMember(target: Any, memberName: String): Any? {
        val method = target.javaClass.methods.firstOrNull { m ->
            m.parameterCount == 0 && m.name.equals(memberName, ignoreCase = true)
        }
        if (method != null) {
            return try {
                method.invoke(target)
            } catch (e: Exception) {
                null
            }
        }

        val field = target.javaClass.declaredFields.firstOrNull { f ->
            f.name.equals(memberName, ignoreCase = true)
        } ?: target.javaClass.fields.firstOrNull { f ->
            f.name.equals(memberName, ignoreCase = true)
        }
        if (field != null) {
            return try {
                field.isAccessible = true
                field.get(target)
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    /**
     * Numeric boxes are converted and strings parsed; anything else, or an unparsable string,
     * gives null.
     */
    private fun Any?.toFloat(): Float? {
        return when (this) {
            is Float -> this
            is Double -> this.toFloat()
            is Int -> this.toFloat()
            is Long -> this.toFloat()
            is Number -> this.toFloat()
            is String -> this.toFloatOrNull()
            else -> null
        }
    }

    /**
     * Four decimals in Locale.US, so the decimal separator is always a dot; null prints n/a.
     */
    private fun formatFloat(value: Float?): String {
        return value?.let { String.format(Locale.US, "%.4f", it) } ?: "n/a"
    }

    private fun formatVec3(value: FloatArray?): String {
        val x = value?.getOrNull(0)
        val y = value?.getOrNull(1)
        val z = value?.getOrNull(2)
        return "[${formatFloat(x)}, ${formatFloat(y)}, ${formatFloat(z)}]"
    }

    /**
     * Rebuilds the marker on every sync: the old sphere for this id is removed and a new one is
     * created at the spec position with a fresh colour material.
     */
    private fun upsertMarkerNode(
        spec: SceneGraphController.RenderableSpec.MarkerRenderableSpec,
        childNodes: SnapshotStateList<Node>,
        engine: Engine,
        materialLoader: MaterialLoader
    ) {
        removeNonModelNode(spec.id, childNodes)

        val material = materialLoader.createColorInstance(spec.color.toSceneColor())
        val node = SphereNode(
            engine = engine,
            radius = spec.radius,
            center = Float3(
                spec.position.getOrNull(0) ?: 0f,
                spec.position.getOrNull(1) ?: 0f,
                spec.position.getOrNull(2) ?: 0f
            ),
            materialInstance = material
        )
        node.name = spec.id
        node.isEditable = spec.editable
        nonModelNodes[spec.id] = node
        childNodes.add(node)
    }

    /**
     * Path points are rebuilt on every sync in the same way as markers, using the path's shared
     * material; editable is left at the node's default.
     */
    private fun upsertPathPointNode(
        nodeId: String,
        point: FloatArray,
        radius: Float,
        childNodes: SnapshotStateList<Node>,
        engine: Engine,
        materialInstance: MaterialInstance
    ) {
        removeNonModelNode(nodeId, childNodes)

        val node = SphereNode(
            engine = engine,
            radius = radius,
            center = Float3(point.getOrNull(0) ?: 0f, point.getOrNull(1) ?: 0f, point.getOrNull(2) ?: 0f),
            materialInstance = materialInstance
        )
        node.name = nodeId
        nonModelNodes[nodeId] = node
        childNodes.add(node)
    }

    /**
     * Only detaches the node from the scene and forgets it; an unknown id does nothing.
     */
    private fun removeNonModelNode(nodeId: String, childNodes: SnapshotStateList<Node>) {
        nonModelNodes.remove(nodeId)?.let { node ->
            childNodes.remove(node)
        }
    }

    /**
     * An existing text node is updated in place: the TextView in its layout is restyled, and
     * rotation, position and uniform scale (clamped to 0.01..15) are reapplied. Otherwise a new
     * unlit ViewNode2 wrapping a TextView is created on the shared window manager.
     */
    private fun upsertTextNode(
        spec: SceneGraphController.RenderableSpec.TextRenderableSpec,
        childNodes: SnapshotStateList<Node>,
        engine: Engine,
        materialLoader: MaterialLoader
    ) {
        val existing = textNodes[spec.id]
        if (existing != null) {
            (existing.layout.getChildAt(0) as? TextView)?.let { bindTextStyle(it, spec) }
            applyRotation(existing, spec.id, spec.rotation)
            existing.position = Float3(
                spec.position.getOrNull(0) ?: 0f,
                spec.position.getOrNull(1) ?: 0f,
                spec.position.getOrNull(2) ?: 0f
            )
            val scale = spec.scaleToUnits.coerceIn(0.01f, 15f)
            existing.scale = Float3(scale, scale, scale)
            return
        }

        val textView = TextView(context)
        bindTextStyle(textView, spec)

        val viewNode = ViewNode2(
            engine = engine,
            windowManager = viewNodeWindowManager,
            materialLoader = materialLoader,
            view = textView,
            unlit = true
        ).apply {
            name = spec.id
            // Text nodes are not editable, touchable or hittable, so gestures and hit tests ignore
            // them.
            isEditable = false
            isTouchable = false
            isHittable = false
            applyRotation(this, spec.id, spec.rotation)
            position = Float3(
                spec.position.getOrNull(0) ?: 0f,
                spec.position.getOrNull(1) ?: 0f,
                spec.position.getOrNull(2) ?: 0f
            )
            val uniformScale = spec.scaleToUnits.coerceIn(0.01f, 15f)
            scale = Float3(uniformScale, uniformScale, uniformScale)
        }

        textNodes[spec.id] = viewNode
        childNodes.add(viewNode)
    }

    private fun removeTextNode(nodeId: String, childNodes: SnapshotStateList<Node>) {
        textNodes.remove(nodeId)?.let { node ->
            childNodes.remove(node)
            // Also forgets the rotation recorded for the id.
            nodeRotationData.remove(nodeId)
        }
    }

    /**
     * Converts style values given in meters to view units. Font size times 24 is set as sp (0.5
     * gives 12), padding times 56 gives pixels (0.1 gives 5), and max width is clamped to 0.2..8
     * and then multiplied by 420 pixels (1 gives 420).
     */
    private fun bindTextStyle(textView: TextView, spec: SceneGraphController.RenderableSpec.TextRenderableSpec) {
        val style: WorldTextStyle = spec.style
        textView.text = spec.text
        textView.gravity = when (style.alignment) {
            TextAlignment.LEFT -> Gravity.START or Gravity.CENTER_VERTICAL
            TextAlignment.CENTER -> Gravity.CENTER
            TextAlignment.RIGHT -> Gravity.END or Gravity.CENTER_VERTICAL
        }
        // Bold switches the style on the current typeface. Colours fall back to white text and the
        // default background when the hex strings are missing or invalid.
        textView.setTypeface(textView.typeface, if (style.bold) Typeface.BOLD else Typeface.NORMAL)
        textView.setTextColor(parseHexColor(style.textColorHex, android.graphics.Color.WHITE))
        textView.setBackgroundColor(parseHexColor(style.backgroundColorHex, android.graphics.Color.parseColor("#CC1F2937")))
        textView.textSize = (style.fontSizeMeters.coerceAtLeast(0.01f) * 24f)
        val paddingPx = (style.paddingMeters.coerceAtLeast(0f) * 56f).toInt()
        textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        val maxWidthPx = (style.maxWidthMeters.coerceIn(0.2f, 8.0f) * 420f).toInt()
        textView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        textView.maxWidth = maxWidthPx
    }

    /**
     * A null, blank or unparsable colour falls back silently instead of throwing. Eight-digit
     * colours are read as #RRGGBBAA (as WorldTextStyle's default is written), so the alpha byte is
     * moved to the front for Color.parseColor, which reads #AARRGGBB.
     */
    private fun parseHexColor(hex: String?, fallback: Int): Int {
        return runCatching {
            if (hex.isNullOrBlank()) fallback else android.graphics.Color.parseColor(if (hex.length == 9) "#" + hex.substring(7) + hex.substring(1, 7) else hex)
        }.getOrDefault(fallback)
    }

    /**
     * Builds the callback payload from the node's current state and returns whether a callback was
     * set; unnamed nodes are skipped and return false.
     */
    private fun notifyTransform(
        callback: ((String, FloatArray?, FloatArray?, Float?) -> Unit)?,
        node: Node,
        includePosition: Boolean,
        includeRotation: Boolean,
        includeScale: Boolean
    ): Boolean {
        val nodeId = node.name
        if (nodeId.isNullOrEmpty()) return false

        // A model's ground offset, added by applyPosition, is taken back out, so the next sync
        // does not add it a second time.
        val position = if (includePosition) node.worldPosition.let { floatArrayOf(it.x, it.y - (modelNodeRecords[nodeId]?.let { record -> computeGroundOffsetY(record) } ?: 0f), it.z) } else null
        val rotation = if (includeRotation) {
            // The node's current Euler rotation, as the gesture left it, converted back to a
            // quaternion.
            node.rotation.let { eulerDegreesToQuaternion(it.x, it.y, it.z) }
        } else null
        // Scale is the largest local axis divided by the model's normalization factor, the reverse
        // of applyRequestedScale: local 0.125 with factor 0.25 reports 0.5. Non-model nodes use
        // factor 1, and the result is floored at 0.01.
        val scale = if (includeScale) {
            node.scale.let { local ->
                val localUniform = maxOf(local.x, maxOf(local.y, local.z)).coerceAtLeast(0.01f)
                val normalizationFactor = modelNodeRecords[nodeId]
                    ?.normalizationFactor
                    ?.coerceIn(1e-5f, 1000f)
                    ?: 1.0f
                val apiScale = (localUniform / normalizationFactor).coerceAtLeast(0.01f)
                Log.d(
                    "SceneViewRenderer",
                    "[SCALE] onScaleEnd node=$nodeId local=$localUniform normalizationFactor=$normalizationFactor api=$apiScale"
                )
                apiScale
            }
        } else null

        callback?.invoke(nodeId, position, rotation, scale)
        return callback != null
    }

    /**
     * Per-model state. requestedScaleToUnits is the last scale applied, in spec units;
     * normalizationFactor and modelMinY are copied from the source's cached metrics.
     */
    private data class ModelNodeRecord(
        val node: ModelNode,
        val filePath: String,
        val initialRequestedScaleToUnits: Float,
        var requestedScaleToUnits: Float,
        var normalizationFactor: Float = 1.0f,
        var modelMinY: Float? = null,
        val autoAnimate: Boolean
    )

    private data class ModelBoundsSnapshot(
        val min: FloatArray?,
        val max: FloatArray?,
        val center: FloatArray?,
        val size: FloatArray?,
        val largestDimension: Float?,
        val minY: Float?
    )

    /**
     * Cache key for loaded assets and metrics; the same file with a different autoAnimate value is
     * cached separately.
     */
    private data class ModelSourceKey(
        val resolvedModelLocation: String,
        val autoAnimate: Boolean
    )

    private data class ModelTemplateMetrics(
        val normalizationFactor: Float,
        val modelMinY: Float?
    )
}

/**
 * A string with a URI scheme is returned unchanged. An absolute file path becomes a file URI, so
 * /data/model.glb gives file:/data/model.glb. Any other string is passed through as is.
 */
internal fun resolveModelLocation(rawPath: String): String {
    val uri = Uri.parse(rawPath)
    if (uri.scheme != null) return rawPath

    val localFile = File(rawPath)
    return if (localFile.isAbsolute) localFile.toURI().toString() else rawPath
}

/**
 * Unpacks a packed ARGB int into a red, green, blue, alpha vector in 0..1: 0x80FF0000 gives (1, 0,
 * 0, about 0.502).
 */
internal fun Int.toSceneColor(): Float4 {
    val alpha = ((this shr 24) and 0xFF) / 255f
    val red = ((this shr 16) and 0xFF) / 255f
    val green = ((this shr 8) and 0xFF) / 255f
    val blue = (this and 0xFF) / 255f
    return Float4(red, green, blue, alpha)
}

/**
 * Carries out one animation command on a model node and keeps the controller's current animation
 * name in step. Play records the name only if playAnimation did not throw. Stop stops the tracked
 * animation if there is one and clears the name in every case. Callers clear the command
 * afterwards.
 */
internal fun handleAnimationCommand(
    node: ModelNode,
    command: SceneGraphController.AnimationCommand,
    spec: SceneGraphController.RenderableSpec.ModelRenderableSpec,
    controller: SceneGraphController
) {
    Log.d(
        "SceneViewRenderer",
        "[ANIMATION] Handling command=${command::class.simpleName} node=${node.name} specId=${spec.id} currentAnimation=${spec.currentAnimationName} animationCount=${node.animationCount}"
    )
    when (command) {
        is SceneGraphController.AnimationCommand.Play -> {
            try {
                node.playAnimation(command.animationName, loop = command.loop)
                Log.d("SceneViewRenderer", "[ANIMATION] ✅ Play started node=${node.name} animation=${command.animationName} loop=${command.loop}")
                controller.updateCurrentAnimation(spec.id, command.animationName)
            } catch (e: Exception) {
                Log.e("SceneViewRenderer", "[ANIMATION] ❌ Failed to play animation '${command.animationName}' on node=${node.name}: ${e.message}", e)
            }
        }
        // Pause/resume are not supported by this SceneView version; only a warning is logged.
        SceneGraphController.AnimationCommand.Pause -> {
            Log.w("SceneViewRenderer", "[ANIMATION] Pause animation not supported in SceneView 2.3.3 (node=${node.name})")
        }
        SceneGraphController.AnimationCommand.Resume -> {
            Log.w("SceneViewRenderer", "[ANIMATION] Resume animation not supported in SceneView 2.3.3 (node=${node.name})")
        }
        SceneGraphController.AnimationCommand.Stop -> {
            val activeAnimationName = spec.currentAnimationName
            if (activeAnimationName != null) {
                try {
                    node.stopAnimation(activeAnimationName)
                    Log.d("SceneViewRenderer", "[ANIMATION] ✅ Stopped animation '$activeAnimationName' on node=${node.name}")
                } catch (e: Exception) {
                    Log.e("SceneViewRenderer", "[ANIMATION] ❌ Failed to stop animation '$activeAnimationName' on node=${node.name}: ${e.message}", e)
                }
            } else {
                Log.w("SceneViewRenderer", "[ANIMATION] Stop requested but no tracked currentAnimationName for specId=${spec.id}")
            }
            controller.updateCurrentAnimation(spec.id, null)
        }
    }
}
