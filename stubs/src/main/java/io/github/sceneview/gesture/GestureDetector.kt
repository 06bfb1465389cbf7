// Stand-in for SceneView's gesture types (io.github.sceneview.gesture), not served here. Part of the
// renderer stand-in (see README): the stand-in ARScene turns touches on its view into these calls
// (see ARScene.kt); the detectors are handed to the listener and carry nothing.
package io.github.sceneview.gesture

import android.view.MotionEvent
import io.github.sceneview.node.Node

class GestureDetector private constructor() {
    /** What the scene reports; [node] is the child node under the finger, or null. */
    interface OnGestureListener {
        fun onSingleTapConfirmed(e: MotionEvent, node: Node?) {}
        fun onMoveEnd(detector: MoveGestureDetector, e: MotionEvent, node: Node?) {}
        fun onRotateEnd(detector: RotateGestureDetector, e: MotionEvent, node: Node?) {}
        fun onScaleEnd(detector: ScaleGestureDetector, e: MotionEvent, node: Node?) {}
    }
}

/** A one-finger drag. */
class MoveGestureDetector

/** A two-finger twist. */
class RotateGestureDetector

/** A two-finger pinch. */
class ScaleGestureDetector
