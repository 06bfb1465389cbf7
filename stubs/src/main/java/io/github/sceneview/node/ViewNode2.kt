// Stand-in for SceneView's ViewNode2 (io.github.sceneview.node), which shows an Android view as a
// textured quad; not served here. Part of the renderer stand-in (see README): the view sits in a
// FrameLayout ([layout]) that nothing draws into the scene.
package io.github.sceneview.node

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.android.filament.Engine
import io.github.sceneview.loaders.MaterialLoader

open class ViewNode2(
    val engine: Engine,
    val windowManager: WindowManager,
    val materialLoader: MaterialLoader,
    view: View,
    val unlit: Boolean = false
) : Node() {

    val layout: FrameLayout = FrameLayout(view.context).apply { addView(view) }

    /** Holds the views of the view nodes; follows the session's resume / pause. */
    class WindowManager(val context: Context) {
        /** Stand-in-only: the view passed to the last [resume], null after [pause] or [destroy]. */
        var ownerView: View? = null
            private set

        fun resume(ownerView: View) {
            this.ownerView = ownerView
        }

        fun pause() {
            ownerView = null
        }

        fun destroy() {
            ownerView = null
        }
    }
}
