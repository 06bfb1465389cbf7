// Stand-in for ARCore's com.google.ar.core.Session (ARCore is native code that needs an AR-capable phone:
// camera, motion sensors, Google Play Services for AR; none exists here). The session drives the simulated
// device of SimulatedDevice: each update() returns the next Frame, with the camera where SimulatedDevice
// puts it, the planes found so far (planeFindingDelayMs after the first update, while plane finding is on
// and the camera tracks), anchor tracking changes, and Earth while geospatial mode is on.
// checkVpsAvailabilityAsync answers SimulatedDevice.vpsAvailability (AVAILABLE unless a run changes it)
// for any coordinate, on the main looper as a phone would.
package com.google.ar.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.ar.core.exceptions.UnsupportedConfigurationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.function.Consumer

class Session(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private var currentConfig = Config(this)
    private var currentEarth: Earth? = null
    private var displayWidth = 1080
    private var displayHeight = 1920
    private var lastTimestampNs = 0L
    private var firstTimestampNs = -1L
    private val planesBySpec = LinkedHashMap<SimulatedDevice.PlaneSpec, Plane>()
    private val anchors = ArrayList<Anchor>()

    /** A copy of the session's configuration; change it and pass it to configure(). */
    val config: Config
        get() = synchronized(this) { currentConfig.copy() }

    /** Non-null only while geospatialMode is ENABLED. */
    val earth: Earth?
        get() = currentEarth

    fun configure(config: Config) {
        if (!isDepthModeSupported(config.depthMode)) throw UnsupportedConfigurationException("Depth mode ${config.depthMode} not supported")
        if (!isGeospatialModeSupported(config.geospatialMode)) throw UnsupportedConfigurationException("Geospatial mode ${config.geospatialMode} not supported")
        synchronized(this) {
            currentConfig = config.copy()
            currentEarth = if (config.geospatialMode == Config.GeospatialMode.ENABLED) currentEarth ?: Earth(this, appContext) else null
        }
    }

    fun isDepthModeSupported(mode: Config.DepthMode): Boolean = mode == Config.DepthMode.DISABLED || SimulatedDevice.depthSupported

    fun isGeospatialModeSupported(mode: Config.GeospatialMode): Boolean =
        mode == Config.GeospatialMode.DISABLED || SimulatedDevice.geospatialSupported

    /** The view's size in pixels: hit tests and the projection map pixels with it (default 1080x1920). */
    @Suppress("UNUSED_PARAMETER")
    fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) {
        synchronized(this) {
            displayWidth = widthPx
            displayHeight = heightPx
        }
    }

    /** The simulated device has no camera to start or stop. */
    fun resume() {}

    fun pause() {}

    fun close() {}

    @Synchronized
    fun update(): Frame {
        val now = SystemClock.elapsedRealtimeNanos()
        val timestamp = if (firstTimestampNs < 0) now else maxOf(now, lastTimestampNs + FRAME_NS)
        lastTimestampNs = timestamp
        if (firstTimestampNs < 0) firstTimestampNs = timestamp
        val cameraPose = SimulatedDevice.cameraPose
        val cameraState = SimulatedDevice.trackingState
        val tracking = cameraState == TrackingState.TRACKING
        val updated = ArrayList<Trackable>()

        // Planes: found after the delay, paused with the camera, stopped when taken out of the world.
        val world = SimulatedDevice.planes.toList()
        val delayNs = SimulatedDevice.planeFindingDelayMs * 1_000_000L
        for (spec in world) {
            if (spec in planesBySpec || !tracking || currentConfig.planeFindingMode == Config.PlaneFindingMode.DISABLED) continue
            if (timestamp >= maxOf(firstTimestampNs, spec.addedAtNs) + delayNs) {
                planesBySpec[spec] = Plane(spec.type, spec.centerPose, spec.extentX, spec.extentZ)
            }
        }
        val planeIterator = planesBySpec.entries.iterator()
        while (planeIterator.hasNext()) {
            val (spec, plane) = planeIterator.next()
            val state = when {
                spec !in world -> TrackingState.STOPPED
                tracking -> TrackingState.TRACKING
                else -> TrackingState.PAUSED
            }
            if (state != plane.trackingState) {
                plane.trackingState = state
                updated.add(plane)
            }
            if (state == TrackingState.STOPPED) planeIterator.remove()
        }

        // Earth, then anchors (Earth anchors follow Earth's tracking, others the camera's).
        val earth = currentEarth
        earth?.update(cameraPose, cameraState)
        val updatedAnchors = ArrayList<Anchor>()
        val anchorIterator = anchors.iterator()
        while (anchorIterator.hasNext()) {
            val anchor = anchorIterator.next()
            val state = when {
                anchor.detached -> TrackingState.STOPPED
                anchor.geoTarget != null -> if (earth?.trackingState == TrackingState.TRACKING) {
                    if (!anchor.geoPlaced) earth.place(anchor)
                    TrackingState.TRACKING
                } else TrackingState.PAUSED
                tracking -> TrackingState.TRACKING
                else -> TrackingState.PAUSED
            }
            if (state != anchor.trackingState) {
                anchor.trackingState = state
                updatedAnchors.add(anchor)
            }
            if (state == TrackingState.STOPPED) anchorIterator.remove()
        }

        val camera = Camera(
            cameraPose,
            cameraState,
            if (tracking) TrackingFailureReason.NONE else SimulatedDevice.trackingFailureReason,
            displayWidth,
            displayHeight,
            SimulatedDevice.verticalFovDegrees,
        )
        val found = planesBySpec.values.filter { it.trackingState == TrackingState.TRACKING }
        return Frame(timestamp, camera, found, updated, updatedAnchors, currentConfig.instantPlacementMode)
    }

    /** Every plane found and not stopped. */
    @Synchronized
    fun <T : Trackable> getAllTrackables(filterType: Class<T>): Collection<T> =
        planesBySpec.values.filter { filterType.isInstance(it) }.map { filterType.cast(it) }

    fun checkVpsAvailabilityAsync(latitude: Double, longitude: Double, callback: Consumer<VpsAvailability>): Future<VpsAvailability> {
        val answer = SimulatedDevice.vpsAvailability
        val future = CompletableFuture<VpsAvailability>()
        Handler(Looper.getMainLooper()).post {
            future.complete(answer)
            callback.accept(answer)
        }
        return future
    }

    /** Earth anchors join the session so that update() reports their tracking. */
    @Synchronized
    internal fun track(anchor: Anchor) {
        anchors.add(anchor)
    }

    private companion object {
        const val FRAME_NS = 16_666_667L
    }
}
