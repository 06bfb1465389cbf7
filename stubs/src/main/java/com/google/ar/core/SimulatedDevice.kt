// Stand-in only (no such class in ARCore). ARCore itself is native code that needs an AR-capable phone
// (camera, motion sensors, Google Play Services for AR), so com.google.ar.core here simulates that phone,
// and this object is the phone and the world around it, shared by every Session. A run or a test changes
// the simulated world through these members; call reset() between tests (statics outlive a test).
//
// World frame (as ARCore's): metres, +Y up, origin where the session started; -Z points north and +X east
// (so Earth's headings and geo anchors line up with it). By default the camera stands at the origin,
// pitched 45° down, and the world holds one horizontal floor plane 6 m x 6 m centred 1.4 m below it: a
// session finds it planeFindingDelayMs (0.5 s, about 30 frames) after its first update, like a phone
// pointed at a floor. The simulated display is 1080x1920 unless Session.setDisplayGeometry says otherwise.
package com.google.ar.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.sin

object SimulatedDevice {
    /** A plane of the world, found by each session planeFindingDelayMs after it was added or the session began. */
    class PlaneSpec internal constructor(
        val type: Plane.Type,
        val centerPose: Pose,
        val extentX: Float,
        val extentZ: Float,
        internal val addedAtNs: Long,
    )

    /** Default camera: at the origin, pitched 45° down (rotation about +X by -45°). */
    @JvmField
    val DEFAULT_CAMERA_POSE = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(sin(-Math.PI / 8).toFloat(), 0f, 0f, cos(-Math.PI / 8).toFloat()))

    /** Where the camera is in the world frame; displayOrientedPose too (the camera is mounted in display orientation). */
    @Volatile @JvmStatic var cameraPose: Pose = DEFAULT_CAMERA_POSE

    /** The camera's tracking state; planes and anchors pause while it is not TRACKING. */
    @Volatile @JvmStatic var trackingState: TrackingState = TrackingState.TRACKING

    /** Reported by Camera.trackingFailureReason while trackingState is not TRACKING (NONE while it is). */
    @Volatile @JvmStatic var trackingFailureReason: TrackingFailureReason = TrackingFailureReason.NONE

    /** How long after a session's first update (or after addPlane) a plane is found. */
    @Volatile @JvmStatic var planeFindingDelayMs: Long = 500L

    /** Vertical field of view of the display and of the camera image. */
    @Volatile @JvmStatic var verticalFovDegrees: Float = 60f

    @Volatile @JvmStatic var depthSupported: Boolean = true
    @Volatile @JvmStatic var geospatialSupported: Boolean = true

    /** Earth.earthState of every Earth (ENABLED unless a run simulates, e.g., ERROR_NOT_AUTHORIZED). */
    @Volatile @JvmStatic var earthState: Earth.EarthState = Earth.EarthState.ENABLED

    /** Earth's heading accuracy (degrees) when the location has no bearing accuracy. */
    @Volatile @JvmStatic var headingAccuracyDegrees: Double = 5.0

    /** The answer of Session.checkVpsAvailabilityAsync for every coordinate. */
    @Volatile @JvmStatic var vpsAvailability: VpsAvailability = VpsAvailability.AVAILABLE

    internal val planes = CopyOnWriteArrayList<PlaneSpec>()

    init {
        reset()
    }

    /** Adds a plane to the world: a rectangle extentX x extentZ metres in its centre pose's local X/Z axes. */
    @JvmStatic
    @JvmOverloads
    fun addPlane(centerPose: Pose, extentX: Float, extentZ: Float, type: Plane.Type = Plane.Type.HORIZONTAL_UPWARD_FACING): PlaneSpec =
        PlaneSpec(type, centerPose, extentX, extentZ, android.os.SystemClock.elapsedRealtimeNanos()).also { planes.add(it) }

    /** Removes a plane: sessions report it STOPPED on their next update. */
    @JvmStatic
    fun removePlane(plane: PlaneSpec) {
        planes.remove(plane)
    }

    /** Removes every plane, the default floor included. */
    @JvmStatic
    fun clearPlanes() {
        planes.clear()
    }

    /** Puts everything back to the defaults above (default floor, camera, tracking, answers). */
    @JvmStatic
    fun reset() {
        cameraPose = DEFAULT_CAMERA_POSE
        trackingState = TrackingState.TRACKING
        trackingFailureReason = TrackingFailureReason.NONE
        planeFindingDelayMs = 500L
        verticalFovDegrees = 60f
        depthSupported = true
        geospatialSupported = true
        earthState = Earth.EarthState.ENABLED
        headingAccuracyDegrees = 5.0
        vpsAvailability = VpsAvailability.AVAILABLE
        planes.clear()
        planes.add(PlaneSpec(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose.makeTranslation(0f, -1.4f, 0f), 6f, 6f, 0L))
    }
}
