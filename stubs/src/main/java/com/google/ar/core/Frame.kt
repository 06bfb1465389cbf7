// Stand-in for ARCore's com.google.ar.core.Frame (ARCore needs an AR-capable phone; this package simulates
// one, see SimulatedDevice). One update of the simulated device: its camera, timestamp, what changed, and
// real geometry for hit tests: a ray from the camera through the display pixel (pinhole, see Camera)
// intersected with the planes found so far, inside their rectangles, nearest first. No hits while the
// camera is not tracking.
package com.google.ar.core

import android.media.Image
import android.view.MotionEvent

class Frame internal constructor(
    /** Nanoseconds (SystemClock.elapsedRealtimeNanos, at least one 60 fps frame after the previous one). */
    val timestamp: Long,
    val camera: Camera,
    private val planes: List<Plane>,
    private val updatedTrackables: List<Trackable>,
    val updatedAnchors: Collection<Anchor>,
    private val instantPlacementMode: Config.InstantPlacementMode,
) {
    fun hitTest(x: Float, y: Float): List<HitResult> {
        if (camera.trackingState != TrackingState.TRACKING) return emptyList()
        val origin = camera.displayOrientedPose.translation
        val dir = camera.rayDirection(x, y)
        val hits = ArrayList<HitResult>()
        for (plane in planes) {
            val center = plane.centerPose
            val normal = center.rotateVector(floatArrayOf(0f, 1f, 0f))
            val denom = normal[0] * dir[0] + normal[1] * dir[1] + normal[2] * dir[2]
            if (kotlin.math.abs(denom) < 1e-6f) continue
            val distance = (normal[0] * (center.tx() - origin[0]) + normal[1] * (center.ty() - origin[1]) + normal[2] * (center.tz() - origin[2])) / denom
            if (distance <= 0f) continue
            val rotation = FloatArray(4).also { center.getRotationQuaternion(it, 0) }
            val hitPose = Pose(floatArrayOf(origin[0] + dir[0] * distance, origin[1] + dir[1] * distance, origin[2] + dir[2] * distance), rotation)
            if (plane.isPoseInPolygon(hitPose)) hits.add(HitResult(hitPose, plane, distance))
        }
        hits.sortBy { it.distance }
        return hits
    }

    fun hitTest(motionEvent: MotionEvent): List<HitResult> = hitTest(motionEvent.x, motionEvent.y)

    /** The point approximateDistanceMeters along the pixel's ray, Y up; empty unless instant placement is LOCAL_Y_UP. */
    fun hitTestInstantPlacement(x: Float, y: Float, approximateDistanceMeters: Float): List<HitResult> {
        if (instantPlacementMode != Config.InstantPlacementMode.LOCAL_Y_UP || camera.trackingState != TrackingState.TRACKING) return emptyList()
        val origin = camera.displayOrientedPose.translation
        val dir = camera.rayDirection(x, y)
        val d = approximateDistanceMeters
        val pose = Pose(floatArrayOf(origin[0] + dir[0] * d, origin[1] + dir[1] * d, origin[2] + dir[2] * d), floatArrayOf(0f, 0f, 0f, 1f))
        return listOf(HitResult(pose, InstantPlacementPoint(pose), d))
    }

    /** Trackables of that type found, changed in tracking state, or stopped in this update. */
    fun <T : Trackable> getUpdatedTrackables(filterType: Class<T>): Collection<T> =
        updatedTrackables.filter { filterType.isInstance(it) }.map { filterType.cast(it) }

    /** A plain mid-grey YUV_420_888 image (see SimulatedCameraImage). */
    fun acquireCameraImage(): Image = SimulatedCameraImage(Camera.IMAGE_WIDTH, Camera.IMAGE_HEIGHT, timestamp)
}
