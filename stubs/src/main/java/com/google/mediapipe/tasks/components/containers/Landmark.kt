// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.containers.Landmark (MediaPipe tasks-vision
// is not served here; see GestureRecognizer). World coordinates in metres.
package com.google.mediapipe.tasks.components.containers

class Landmark private constructor(private val x: Float, private val y: Float, private val z: Float) {
    fun x(): Float = x
    fun y(): Float = y
    fun z(): Float = z

    companion object {
        @JvmStatic
        fun create(x: Float, y: Float, z: Float): Landmark = Landmark(x, y, z)
    }
}
