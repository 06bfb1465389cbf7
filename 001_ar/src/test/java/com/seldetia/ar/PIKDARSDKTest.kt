package com.seldetia.ar

import android.Manifest
import android.app.Activity
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import com.google.ar.core.Session
import com.google.ar.core.SimulatedDevice
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer
import com.seldetia.ar.models.BillboardMode
import com.seldetia.ar.models.GestureDetectionConfig
import com.seldetia.ar.models.GestureEventPayload
import com.seldetia.ar.models.GestureEventState
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.PhysicsConfig
import com.seldetia.ar.models.PhysicsType
import com.seldetia.ar.models.WaypointState
import com.seldetia.ar.models.WorldPoseOptions
import com.seldetia.ar.models.WorldTextStyle
import com.seldetia.ar.services.NavigationPersistenceManager
import com.seldetia.ar.services.glbWithAnimations
import com.seldetia.ar.ui.SceneGraphController.AnimationCommand
import com.seldetia.ar.ui.SceneGraphController.RenderableSpec.ModelRenderableSpec
import com.seldetia.ar.ui.SceneGraphController.RenderableSpec.TextRenderableSpec
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives PIKDARSDK as its scene view does: stand-in sessions and frames, no renderer. */
@RunWith(RobolectricTestRunner::class)
class PIKDARSDKTest {
    data class Call(val name: String, val args: List<Any?>, val atMs: Long)

    private val app = RuntimeEnvironment.getApplication()
    private val calls = CopyOnWriteArrayList<Call>()
    private lateinit var session: Session

    private fun calls(name: String) = calls.filter { it.name == name }
    private fun config(mockGPS: Boolean = true, navigation: Boolean = false, gestures: Boolean = false) = PIKDConfig(
        userId = "u", apiBaseURL = "https://api.example.com", authToken = "t", mockGPS = mockGPS,
        enableNavigation = navigation, fallbackToMapNavigation = true,
        gestureDetection = GestureDetectionConfig(enabled = gestures, cooldownMs = 100),
    )

    @Before
    fun setUp() {
        SimulatedDevice.reset()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        PIKDARSDK.delegate = Proxy.newProxyInstance(PIKDARDelegate::class.java.classLoader, arrayOf(PIKDARDelegate::class.java)) { proxy, m, args ->
            when (m.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                "toString" -> "RecordingDelegate"
                else -> null.also { calls += Call(m.name, args?.toList() ?: emptyList(), SystemClock.elapsedRealtime()) }
            }
        } as PIKDARDelegate
        PIKDARSDK.initialize(app, config())
    }

    @After
    fun tearDown() {
        PIKDARSDK.stopNavigation()
        PIKDARSDK.stopARSession()
        PIKDARSDK.clearAssetCache()
        idle()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs [block] with a completion and waits (idling the main looper) until it is called. */
    private fun <T> await(block: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<Any?>(Unit)
        block { result.set(it) }
        repeat(1000) {
            if (result.get() != Unit) @Suppress("UNCHECKED_CAST") return result.get() as T
            idle(); Thread.sleep(5)
        }
        fail("completion never called"); throw AssertionError()
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun start() {
        assertTrue(await<Result<Unit>> { PIKDARSDK.startARSession(activity(), it) }.isSuccess)
        session = Session(app)
        PIKDARSDK.handleSceneSessionCreated(session)
        PIKDARSDK.handleSceneViewportChanged(1080, 1920)
    }

    private fun frames(n: Int) = repeat(n) {
        PIKDARSDK.handleSceneSessionUpdated(session, session.update())
        idle(17)
    }

    private fun loadRobot(vararg animations: String): PIKDAsset {
        val file = File(app.filesDir, "robot.glb").apply { writeBytes(glbWithAnimations(*animations)) }
        return await<Result<PIKDAsset>> { PIKDARSDK.loadAsset(Uri.fromFile(file), "robot", it) }.getOrThrow()
    }

    /** The floor is found after 0.5 s; then a centre hit places the asset under its own id. */
    private fun placeRobotOnFloor() {
        frames(40)
        assertTrue(await<Result<Unit>> { cb -> PIKDARSDK.placeAssetOnSurface("robot", cb); frames(1) }.isSuccess)
    }

    private fun model(id: String) = PIKDARSDK.sceneGraphController.getRenderable(id) as ModelRenderableSpec

    private fun location(lat: Double, lng: Double, timeMs: Long = System.currentTimeMillis()) =
        Location("test").apply { latitude = lat; longitude = lng; accuracy = 1f; time = timeMs }

    @Test
    fun initializeReportsAndRejectsInvalidConfig() {
        assertEquals(PIKDSessionState.INITIALIZED, PIKDARSDK.getSessionState())
        assertEquals(1, calls("didInitialize").size)
        val bad = runCatching { PIKDARSDK.initialize(app, config().copy(apiBaseURL = "not a url")) }
        assertEquals(PIKDError.InvalidConfiguration, bad.exceptionOrNull())
        assertEquals(PIKDSessionState.INITIALIZED, PIKDARSDK.getSessionState())
    }

    @Test
    fun sessionLifecycleNotifiesListenersAndDelegate() {
        val states = mutableListOf<PIKDSessionState>()
        val listener = object : PIKDARSDK.SessionStateListener {
            override fun onSessionStateChanged(newState: PIKDSessionState) { states += newState }
        }
        PIKDARSDK.addSessionStateListener(listener)
        start()
        assertEquals(PIKDSessionState.RUNNING, PIKDARSDK.getSessionState())
        assertEquals(1, calls("didStartSession").size)
        assertEquals(1, calls("sessionDidStart").size)
        PIKDARSDK.pauseARSession()
        assertEquals(1, calls("didPauseSession").size)
        start()
        PIKDARSDK.stopARSession()
        PIKDARSDK.removeSessionStateListener(listener)
        assertEquals(listOf(PIKDSessionState.RUNNING, PIKDSessionState.PAUSED, PIKDSessionState.RUNNING, PIKDSessionState.STOPPED), states)
        assertEquals(1, calls("didStopSession").size)
    }

    @Test
    fun startRefusesWrongStateAndMissingCameraPermission() {
        start()
        assertEquals(PIKDError.InvalidState, await<Result<Unit>> { PIKDARSDK.startARSession(activity(), it) }.exceptionOrNull())
        PIKDARSDK.stopARSession()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        assertEquals(PIKDError.MissingPermissions, await<Result<Unit>> { PIKDARSDK.startARSession(activity(), it) }.exceptionOrNull())
        assertEquals(listOf(PIKDError.InvalidState, PIKDError.MissingPermissions), calls("didEncounterError").map { it.args[0] })
        assertEquals(PIKDSessionState.STOPPED, PIKDARSDK.getSessionState())
    }

    @Test
    fun loadsAnAssetFromAUrlAndUnloadsIt() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(glbWithAnimations("Walk"))))
            val url = Uri.parse(server.url("/models/robot.glb").toString())
            val asset = await<Result<PIKDAsset>> { PIKDARSDK.loadAsset(url, "web", it) }.getOrThrow()
            assertEquals(listOf("Walk"), asset.animationDefinitions)
            assertEquals(listOf("web"), calls("didStartLoadingAsset").map { it.args[1] })
            assertEquals(listOf(asset), calls("didLoadAsset").map { it.args[0] })
            assertTrue(PIKDARSDK.getLoadedAssets().any { it.id == "web" })
            PIKDARSDK.unloadAsset("web")
            assertFalse(PIKDARSDK.getLoadedAssets().any { it.id == "web" })
            val bad = await<Result<PIKDAsset>> { PIKDARSDK.loadAsset(Uri.parse("ftp://example.com/robot.glb"), "bad", it) }
            assertEquals(PIKDError.InvalidAssetURL, bad.exceptionOrNull())
        }
    }

    @Test
    fun loadsABundledAssetFromTheAppsAssets() {
        // The app's assets come from an APK holding assets/models/robot.glb, opened as the app would see it.
        val apk = File(app.cacheDir, "host.apk")
        java.util.zip.ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("assets/models/robot.glb")); zip.write(glbWithAnimations("Wave")); zip.closeEntry()
        }
        val assets = android.content.res.AssetManager::class.java.getDeclaredConstructor().newInstance()
        android.content.res.AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val original = PIKDARSDK.appContext
        PIKDARSDK.appContext = object : android.content.ContextWrapper(app) {
            override fun getAssets() = assets
        }
        try {
            val asset = await<Result<PIKDAsset>> { PIKDARSDK.loadAssetFromBundle("models/robot.glb", "bundled", it) }.getOrThrow()
            assertEquals(listOf("Wave"), asset.animationDefinitions)
            assertEquals(listOf("bundled"), calls("didLoadAsset").map { (it.args[0] as PIKDAsset).id })
            val missing = await<Result<PIKDAsset>> { PIKDARSDK.loadAssetFromBundle("missing.glb", null, it) }
            assertEquals(PIKDError.AssetNotFound, missing.exceptionOrNull())
        } finally {
            PIKDARSDK.appContext = original
        }
    }

    @Test
    fun surfaceAndPlacementReadyAreDebounced() {
        start()
        frames(60)
        fun at(name: String, value: Boolean) = calls(name).last { it.args[0] == value }
        val raw = at("didUpdateSurfaceDetectionState", true)
        val stable = at("didUpdateStableSurfaceDetectionState", true)
        val ready = at("didUpdatePlacementReadyState", true)
        assertTrue(stable.atMs - raw.atMs in 250L..290L)
        assertTrue(ready.atMs - raw.atMs in 120L..160L)
        assertEquals("debounced_true", stable.args[3])
        assertEquals(1, stable.args[2])
        SimulatedDevice.clearPlanes()
        frames(70)
        val rawLost = at("didUpdateSurfaceDetectionState", false)
        assertTrue(at("didUpdateStableSurfaceDetectionState", false).atMs - rawLost.atMs in 900L..940L)
        assertTrue(at("didUpdatePlacementReadyState", false).atMs - rawLost.atMs in 250L..290L)
        assertTrue(calls("didUpdateTrackingDiagnostics").isNotEmpty())
    }

    @Test
    fun worldPoseInstancesFollowTheCamera() {
        loadRobot()
        val options = WorldPoseOptions(billboardMode = BillboardMode.YAW)
        assertEquals(PIKDError.InvalidState, PIKDARSDK.placeAssetAtWorldPose("i", "robot", floatArrayOf(1f, 0f, 0f), null, 0.5f, options, null).exceptionOrNull())
        start()
        assertEquals(PIKDError.AssetNotFound, PIKDARSDK.placeAssetAtWorldPose("i", "ghost", floatArrayOf(1f, 0f, 0f), null, 0.5f, options, null).exceptionOrNull())
        assertTrue(PIKDARSDK.placeAssetAtWorldPose("i", "robot", floatArrayOf(1f, 0f, 0f), null, 0.5f, options, null).isSuccess)
        frames(1)
        // The camera at the origin is on the instance's -X side: a yaw of -90° turns +Z toward it.
        assertArrayEquals(floatArrayOf(0f, -0.7071f, 0f, 0.7071f), PIKDARSDK.getInstancePose("i")!!.rotation, 1e-3f)
        assertTrue(PIKDARSDK.updateAssetWorldPose("i", floatArrayOf(0f, 0f, -2f), scale = 2f).isSuccess)
        val pose = PIKDARSDK.getInstancePose("i")!!
        assertArrayEquals(floatArrayOf(0f, 0f, -2f), pose.position, 0f)
        assertEquals(2f, pose.scale)
        assertEquals(PIKDError.AnchorNotFound, PIKDARSDK.updateAssetWorldPose("ghost", floatArrayOf(0f, 0f, 0f)).exceptionOrNull())
        PIKDARSDK.removeAssetAtWorldPose("i")
        assertNull(PIKDARSDK.getInstancePose("i"))
    }

    @Test
    fun screenRayGoesFromTheCameraThroughThePixel() {
        start()
        assertNull(PIKDARSDK.screenToWorldRay(540f, 960f).getOrThrow())
        frames(1)
        val ray = PIKDARSDK.screenToWorldRay(540f, 960f).getOrThrow()!!
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), ray.origin, 1e-4f)
        assertArrayEquals(floatArrayOf(0f, -0.7071f, -0.7071f), ray.direction, 1e-3f)
        assertEquals(PIKDError.InvalidConfiguration, PIKDARSDK.screenToWorldRay(-1f, 0f).exceptionOrNull())
    }

    @Test
    fun worldTextIsPlacedUpdatedAndRemoved() {
        val style = WorldTextStyle(bold = false)
        assertEquals(PIKDError.InvalidState, PIKDARSDK.placeTextAtWorldPose("t", "Hi", floatArrayOf(0f, 0f, -1f)).exceptionOrNull())
        start()
        assertTrue(PIKDARSDK.placeTextAtWorldPose("t", "Hi", floatArrayOf(0f, 0f, -1f), style = style).isSuccess)
        assertTrue(PIKDARSDK.updateTextAtWorldPose("t", text = "Bye", scale = 2f).isSuccess)
        val spec = PIKDARSDK.sceneGraphController.getRenderable("t") as TextRenderableSpec
        assertEquals(listOf("Bye", style, 2f), listOf(spec.text, spec.style, spec.scaleToUnits))
        assertArrayEquals(floatArrayOf(0f, 0f, -1f), spec.position, 0f)
        PIKDARSDK.removeTextAtWorldPose("t")
        assertNull(PIKDARSDK.sceneGraphController.getRenderable("t"))
        assertEquals(PIKDError.AnchorNotFound, PIKDARSDK.updateTextAtWorldPose("t", text = "x").exceptionOrNull())
    }

    @Test
    fun physicsBodiesFallCollideAndTakeCommands() {
        loadRobot()
        start()
        assertTrue(PIKDARSDK.placeGroundPlane("floor", floatArrayOf(0f, -1.4f, 0f), null, floatArrayOf(6f, 6f)).isSuccess)
        assertTrue(PIKDARSDK.placeAssetAtWorldPose("ball", "robot", floatArrayOf(0f, 0f, -1f), null, 0.4f, null, PhysicsConfig(type = PhysicsType.DYNAMIC)).isSuccess)
        frames(150)
        val rest = PIKDARSDK.getPhysicsBodyState("ball")!!
        assertEquals(-1.3f, rest.position[1], 0.05f)
        assertEquals(rest.position[1], model("ball").position[1], 1e-4f)
        assertTrue(calls("didBeginPhysicsContact").isNotEmpty())
        assertTrue(PIKDARSDK.setInstanceVelocity("ball", floatArrayOf(1f, 0f, 0f)).isSuccess)
        assertEquals(1f, PIKDARSDK.getPhysicsBodyState("ball")!!.linearVelocity[0], 1e-4f)
        assertTrue(PIKDARSDK.applyImpulse("ball", floatArrayOf(0f, 1f, 0f), 1f).isSuccess)
        assertTrue(PIKDARSDK.getPhysicsBodyState("ball")!!.linearVelocity[1] > 0f)
        assertTrue(PIKDARSDK.resetPhysicsBody("ball", floatArrayOf(0f, 0f, -1f)).isSuccess)
        assertArrayEquals(floatArrayOf(0f, 0f, -1f), model("ball").position, 0f)
        assertTrue(PIKDARSDK.wakePhysicsBody("ball").isSuccess)
        assertTrue(PIKDARSDK.wakePhysicsBodies(listOf("ball")).isSuccess)
        assertEquals(PIKDError.AnchorNotFound, PIKDARSDK.wakePhysicsBody("ghost").exceptionOrNull())
        assertTrue(PIKDARSDK.removeGroundPlane("floor").isSuccess)
    }

    @Test
    fun perAssetSettingsReachThePlacedRenderable() {
        loadRobot()
        start()
        placeRobotOnFloor()
        assertTrue(PIKDARSDK.setAssetScale("robot", 2f).isSuccess)
        PIKDARSDK.setAssetTransformGesturesEnabled("robot", false)
        PIKDARSDK.setAssetPhysicsOptions("robot", PhysicsType.DYNAMIC)
        assertEquals(listOf<Any?>(2f, false, PhysicsType.DYNAMIC), model("robot").let { listOf(it.scaleToUnits, it.editable, it.physicsType) })
        assertEquals(PIKDError.AssetNotFound, PIKDARSDK.setAssetScale("ghost", 2f).exceptionOrNull())
    }

    @Test
    fun animationCommandsAreQueuedUntilTheNodeIsReady() {
        loadRobot("Walk")
        assertTrue(PIKDARSDK.playAssetAnimation("robot", "Walk", loop = true).isSuccess)
        assertEquals(PIKDError.AnimationNotFound, PIKDARSDK.playAssetAnimation("robot", "Fly").exceptionOrNull())
        assertEquals(PIKDError.AnimationControlNotSupported, PIKDARSDK.pauseAssetAnimation("robot").exceptionOrNull())
        assertEquals(PIKDError.AnimationControlNotSupported, PIKDARSDK.resumeAssetAnimation("robot").exceptionOrNull())
        assertEquals(PIKDError.AssetNotFound, PIKDARSDK.stopAssetAnimation("ghost").exceptionOrNull())
        start()
        placeRobotOnFloor()
        assertNull(model("robot").animationCommand)
        PIKDARSDK.handleRenderableNodeReady("robot")
        assertEquals(AnimationCommand.Play("Walk", true), model("robot").animationCommand)
        assertTrue(PIKDARSDK.stopAssetAnimation("robot").isSuccess)
        assertEquals(AnimationCommand.Stop, model("robot").animationCommand)
    }

    @Test
    fun lightingIsNormalizedAndReachesTheScene() {
        PIKDARSDK.updateLightingConfig(LightingConfig(direction = floatArrayOf(0f, -3f, 0f, 9f)))
        assertArrayEquals(floatArrayOf(0f, -1f, 0f), PIKDARSDK.getLightingConfig().direction, 1e-6f)
        assertEquals(PIKDARSDK.getLightingConfig(), PIKDARSDK.sceneGraphController.lightingConfig.value)
    }

    @Test
    fun geoAnchorResolvesCarriesItsModelAndReportsRange() {
        loadRobot()
        val noSession = await<Result<PIKDAnchor>> { PIKDARSDK.createAnchor(48.0, 2.0, 0.0, "robot", "A", it) }
        assertEquals(PIKDError.InvalidState, noSession.exceptionOrNull())
        assertEquals(listOf(PIKDError.InvalidState), calls("didEncounterError").map { it.args[0] })
        shadowOf(app.getSystemService(android.location.LocationManager::class.java))
            .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location(48.0, 2.0))
        PIKDARSDK.updateLocation(location(49.0, 2.0))
        start()
        assertTrue(PIKDARSDK.isGeoTrackingSupported())
        assertTrue(await<Result<Boolean>> { PIKDARSDK.checkGeoTrackingAvailabilityAt(app, 48.0, 2.0, it) }.getOrThrow())
        // Geospatial is turned on by the first request; Earth tracks from the next frames on.
        await<Result<PIKDAnchor>> { PIKDARSDK.createAnchor(48.0001, 2.0, 0.0, "robot", "A", it) }
        frames(3)
        assertNotNull(PIKDARSDK.getGeoTrackingStatus())
        assertTrue(calls("geoTrackingStatusDidChange").isNotEmpty())
        val anchor = await<Result<PIKDAnchor>> { PIKDARSDK.createAnchor(48.0001, 2.0, 0.0, "robot", "A", it) }.getOrThrow()
        frames(3)
        assertEquals(listOf(anchor), calls("didResolveAnchor").map { it.args[0] })
        assertEquals("robot", model(anchor.id).assetId)
        PIKDARSDK.updateLocation(location(48.0, 2.0))
        PIKDARSDK.updateLocation(location(49.0, 2.0))
        assertEquals(listOf(anchor, anchor), calls("didEnterAnchorRange").map { it.args[0] } + calls("didExitAnchorRange").map { it.args[0] })
        assertEquals(anchor, PIKDARSDK.getAnchor(anchor.id))
        PIKDARSDK.removeAnchor(anchor.id)
        assertNull(PIKDARSDK.getAnchor(anchor.id))
        assertNull(PIKDARSDK.sceneGraphController.getRenderable(anchor.id))
    }

    private fun waypoints() = listOf(
        PIKDNavigationWaypoint(name = "W1", latitude = 48.0, longitude = 2.0),
        PIKDNavigationWaypoint(name = "W2", latitude = 48.001, longitude = 2.0),
    )

    @Test
    fun routesAreKeptEditedAndPersisted() {
        val route = PIKDARSDK.createNavigationRoute("R", waypoints(), description = "d")
        assertEquals(route, PIKDARSDK.getNavigationRoute(route.id))
        assertTrue(PIKDARSDK.getNavigationRoutes().any { it.id == route.id })
        val extra = PIKDNavigationWaypoint(name = "W3", latitude = 48.002, longitude = 2.0)
        assertTrue(PIKDARSDK.addWaypointToRoute(route.id, extra).isSuccess)
        assertTrue(PIKDARSDK.updateWaypointState(route.id, extra.id, WaypointState.PASSED).isSuccess)
        assertTrue(PIKDARSDK.removeWaypointFromRoute(route.id, route.waypoints[0].id).isSuccess)
        assertEquals(listOf("W2", "W3"), PIKDARSDK.getNavigationRoute(route.id)!!.waypoints.map { it.name })
        val stored = NavigationPersistenceManager(PIKDARSDK.appContext).loadRoute(route.id)!!
        assertEquals(listOf(WaypointState.PENDING, WaypointState.PASSED), stored.waypoints.map { it.state })
        assertEquals(PIKDError.InsufficientWaypoints, runCatching { PIKDARSDK.createNavigationRoute("X", waypoints().take(1)) }.exceptionOrNull())
    }

    @Test
    fun navigationSessionRunsToCompletion() {
        assertTrue(await<Boolean> { PIKDARSDK.ensureNavigationReady(it) })
        val route = PIKDARSDK.createNavigationRoute("R", waypoints())
        assertEquals(PIKDError.RouteNotFound, runCatching { PIKDARSDK.startNavigation("ghost") }.exceptionOrNull())
        PIKDARSDK.startNavigation(route.id)
        idle()
        // Without an AR session no waypoint anchor can be made, so navigation falls back to the map.
        assertEquals(NavigationMode.MAP_FALLBACK, calls("navigationModeDidChange").last().args[0])
        assertEquals(route.id, PIKDARSDK.getActiveNavigationRoute()!!.id)
        PIKDARSDK.updateLocation(location(48.0, 2.0))
        idle(1000)
        assertEquals(1, calls("navigationDidReachWaypoint").size)
        assertEquals("W2", PIKDARSDK.getNavigationProgress()!!.currentWaypoint.name)
        PIKDARSDK.pauseNavigation()
        assertEquals(NavigationState.PAUSED, PIKDARSDK.getNavigationSessionState().state)
        PIKDARSDK.resumeNavigation()
        Thread.sleep(550) // waypoint checks run at most every 500 ms of wall-clock time
        PIKDARSDK.updateLocation(location(48.001, 2.0))
        idle(1000)
        assertEquals(route.id, (calls("navigationDidComplete").single().args[0] as com.seldetia.ar.models.PIKDNavigationPath).id)
        assertNull(PIKDARSDK.getActiveNavigationRoute())
        assertEquals(NavigationState.IDLE, PIKDARSDK.getNavigationSessionState().state)
    }

    @Test
    fun eachFixReachesNavigationOnce() {
        val route = PIKDARSDK.createNavigationRoute("R", listOf(PIKDNavigationWaypoint(name = "Far", latitude = 48.1, longitude = 2.0), waypoints()[1]))
        PIKDARSDK.startNavigation(route.id)
        idle()
        PIKDARSDK.updateLocation(location(48.0, 2.0, timeMs = 1_000_000))
        // About 111 m further north, 10 s later: the speed comes from the two fixes.
        PIKDARSDK.updateLocation(location(48.001, 2.0, timeMs = 1_010_000))
        idle(1500)
        assertEquals(11.1, PIKDARSDK.getNavigationProgress()!!.currentSpeed, 0.3)
        PIKDARSDK.setMockLocation(48.002, 2.0, 0.0)
        idle(1500)
        assertEquals("PIKDAR_MOCK", PIKDARSDK.getNavigationProgress()!!.userLocation.provider)
        PIKDARSDK.initialize(app, config(mockGPS = false))
        assertEquals(PIKDError.InvalidState, runCatching { PIKDARSDK.setMockLocation(48.0, 2.0, 0.0) }.exceptionOrNull())
    }

    @Test
    fun handGesturesReachTheDelegate() {
        PIKDARSDK.initialize(app, config(gestures = true))
        start()
        GestureRecognizer.clearQueuedHands()
        GestureRecognizer.queueHand("Open_Palm")
        fun framesUntil(count: Int) = repeat(300) {
            if (calls("didEmitGestureEvent").size >= count) return
            frames(1); Thread.sleep(5)
        }
        framesUntil(1)
        Thread.sleep(150) // past the cooldown on the wall clock the recognizer stamps frames with
        framesUntil(2)
        val events = calls("didEmitGestureEvent").map { it.args[0] as GestureEventPayload }
        assertEquals(listOf(GestureEventState.BEGAN, GestureEventState.ENDED), events.map { it.state })
    }

    @Test
    fun removeAllAssetsFromSceneClearsTheScene() {
        loadRobot()
        start()
        placeRobotOnFloor()
        assertTrue(PIKDARSDK.placeTextAtWorldPose("t", "Hi", floatArrayOf(0f, 0f, -1f)).isSuccess)
        PIKDARSDK.removeAllAssetsFromScene()
        assertTrue(PIKDARSDK.sceneGraphController.renderables.isEmpty())
        assertEquals(listOf("robot"), PIKDARSDK.getLoadedAssets().map { it.id })
    }
}
