// Stand-in for MediaPipe's com.google.mediapipe.framework.image.BitmapImageBuilder (MediaPipe tasks-vision
// is not served here; see GestureRecognizer).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap.width, bitmap.height)
}
