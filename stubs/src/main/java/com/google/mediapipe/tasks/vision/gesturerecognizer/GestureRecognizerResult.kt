// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizerResult
// (MediaPipe tasks-vision is not served here; see GestureRecognizer). One list entry per hand.
package com.google.mediapipe.tasks.vision.gesturerecognizer

import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Landmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

class GestureRecognizerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val worldLandmarks: List<List<Landmark>>,
    private val handednesses: List<List<Category>>,
    private val gestures: List<List<Category>>,
    private val timestampMs: Long,
) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
    fun worldLandmarks(): List<List<Landmark>> = worldLandmarks
    fun handednesses(): List<List<Category>> = handednesses
    fun gestures(): List<List<Category>> = gestures
    fun timestampMs(): Long = timestampMs
}
