// Stand-in for SceneView's MaterialLoader (io.github.sceneview.loaders), not served here. Part of the
// renderer stand-in (see README): a colour material instance just keeps its colour.
package io.github.sceneview.loaders

import android.content.Context
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import dev.romainguy.kotlin.math.Float4

class MaterialLoader(val engine: Engine, val context: Context) {

    /** [color] is (red, green, blue, alpha) in 0..1; the instance's `color` holds the same four. */
    fun createColorInstance(color: Float4): MaterialInstance =
        MaterialInstance(floatArrayOf(color.x, color.y, color.z, color.w))
}
