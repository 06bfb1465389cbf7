// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.core.RunningMode (MediaPipe tasks-vision is not
// served here; see GestureRecognizer).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
