// Stand-in for MediaPipe's com.google.mediapipe.framework.image.MPImage (MediaPipe tasks-vision is not
// served here and its hand-gesture model cannot run here; see GestureRecognizer). Only the image's size is
// kept: the stand-in recognizer never looks at pixels.
package com.google.mediapipe.framework.image

class MPImage internal constructor(val width: Int, val height: Int)
