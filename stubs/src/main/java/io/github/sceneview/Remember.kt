// Stand-in for SceneView's remember* composables (io.github.sceneview), not served here. Part of
// the renderer stand-in (see README): each remembers the plain stand-in object it names.
package io.github.sceneview

import android.content.Context
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import com.google.android.filament.Engine
import com.google.android.filament.View
import io.github.sceneview.collision.CollisionSystem
import io.github.sceneview.gesture.GestureDetector
import io.github.sceneview.gesture.MoveGestureDetector
import io.github.sceneview.gesture.RotateGestureDetector
import io.github.sceneview.gesture.ScaleGestureDetector
import io.github.sceneview.loaders.EnvironmentLoader
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.Node

/**
 * This stub never releases what it remembers, while SceneView destroys the remembered engine,
 * loaders, view and collision system when they leave the composition.
 */
@Composable
fun rememberEngine(): Engine = remember { Engine() }

@Composable
fun rememberModelLoader(engine: Engine, context: Context = LocalContext.current): ModelLoader =
    remember(engine, context) { ModelLoader(engine, context) }

@Composable
fun rememberMaterialLoader(engine: Engine, context: Context = LocalContext.current): MaterialLoader =
    remember(engine, context) { MaterialLoader(engine, context) }

@Composable
fun rememberEnvironmentLoader(engine: Engine, context: Context = LocalContext.current): EnvironmentLoader =
    remember(engine, context) { EnvironmentLoader(engine, context) }

@Composable
fun rememberView(engine: Engine): View = remember(engine) { View() }

@Composable
fun rememberCollisionSystem(view: View): CollisionSystem = remember(view) { CollisionSystem(view) }

@Composable
fun rememberNodes(): SnapshotStateList<Node> = remember { mutableStateListOf() }

/**
 * Takes only these four end callbacks, while SceneView's version also takes the begin and ongoing
 * move, rotate and scale callbacks, among others.
 */
@Composable
fun rememberOnGestureListener(
    onSingleTapConfirmed: (e: MotionEvent, node: Node?) -> Unit = { _, _ -> },
    onMoveEnd: (detector: MoveGestureDetector, e: MotionEvent, node: Node?) -> Unit = { _, _, _ -> },
    onRotateEnd: (detector: RotateGestureDetector, e: MotionEvent, node: Node?) -> Unit = { _, _, _ -> },
    onScaleEnd: (detector: ScaleGestureDetector, e: MotionEvent, node: Node?) -> Unit = { _, _, _ -> }
): GestureDetector.OnGestureListener = remember(onSingleTapConfirmed, onMoveEnd, onRotateEnd, onScaleEnd) {
    object : GestureDetector.OnGestureListener {
        override fun onSingleTapConfirmed(e: MotionEvent, node: Node?) = onSingleTapConfirmed(e, node)
        override fun onMoveEnd(detector: MoveGestureDetector, e: MotionEvent, node: Node?) = onMoveEnd(detector, e, node)
        override fun onRotateEnd(detector: RotateGestureDetector, e: MotionEvent, node: Node?) = onRotateEnd(detector, e, node)
        override fun onScaleEnd(detector: ScaleGestureDetector, e: MotionEvent, node: Node?) = onScaleEnd(detector, e, node)
    }
}
