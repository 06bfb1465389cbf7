// Stand-in for ARCore's com.google.ar.core.Camera (ARCore needs an AR-capable phone; this package simulates
// one, see SimulatedDevice). A pinhole camera with square pixels and its principal point at the image
// centre; the vertical field of view is SimulatedDevice.verticalFovDegrees for both the display and the
// CPU image. The camera is mounted in display orientation, so pose == displayOrientedPose.
package com.google.ar.core

import kotlin.math.tan

class Camera internal constructor(
    val pose: Pose,
    val trackingState: TrackingState,
    val trackingFailureReason: TrackingFailureReason,
    private val displayWidth: Int,
    private val displayHeight: Int,
    verticalFovDegrees: Float,
) {
    val displayOrientedPose: Pose get() = pose

    private val tanHalfFov = tan(Math.toRadians(verticalFovDegrees / 2.0)).toFloat()
    /** Focal length in pixels for an image (or display) of this height. */
    private fun focalFor(height: Int): Float = (height / 2f) / tanHalfFov

    /** Intrinsics of the CPU image (Frame.acquireCameraImage). */
    val imageIntrinsics: CameraIntrinsics
        get() {
            val f = focalFor(IMAGE_HEIGHT)
            return CameraIntrinsics(floatArrayOf(f, f), intArrayOf(IMAGE_WIDTH, IMAGE_HEIGHT))
        }

    /** View matrix (world to camera), column-major. */
    fun getViewMatrix(dest: FloatArray, offset: Int) {
        displayOrientedPose.inverse().toMatrix(dest, offset)
    }

    /** OpenGL projection matrix for the display, column-major. */
    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        val f = focalFor(displayHeight)
        for (i in 0 until 16) dest[offset + i] = 0f
        dest[offset + 0] = 2f * f / displayWidth
        dest[offset + 5] = 2f * f / displayHeight
        dest[offset + 10] = -(far + near) / (far - near)
        dest[offset + 11] = -1f
        dest[offset + 14] = -2f * far * near / (far - near)
    }

    /** World-space direction of the ray through display pixel (x, y), normalised. */
    internal fun rayDirection(x: Float, y: Float): FloatArray {
        val f = focalFor(displayHeight)
        val d = displayOrientedPose.rotateVector(floatArrayOf((x - displayWidth / 2f) / f, -(y - displayHeight / 2f) / f, -1f))
        val len = kotlin.math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        return floatArrayOf(d[0] / len, d[1] / len, d[2] / len)
    }

    internal companion object {
        const val IMAGE_WIDTH = 480
        const val IMAGE_HEIGHT = 640
    }
}
