// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.ErrorListener (MediaPipe tasks-vision is not
// served here; see GestureRecognizer).
package com.google.mediapipe.tasks.core

fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
