package com.seldetia.ar.core.gesture

/**
 * Path of the recognizer model bundle, relative to the app's assets.
 */
private const val MODEL_PATH = "gestures/gesture_recognizer.task"
