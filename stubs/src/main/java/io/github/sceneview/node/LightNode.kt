// Stand-in for SceneView's LightNode (io.github.sceneview.node), not served here. Part of the
// renderer stand-in (see README): it applies the caller's builder block and keeps the builder, so a
// run or a test can read the light's colour, intensity, direction and shadows.
package io.github.sceneview.node

import com.google.android.filament.Engine
import com.google.android.filament.LightManager

open class LightNode(
    val engine: Engine,
    val type: LightManager.Type,
    apply: LightManager.Builder.() -> Unit = {}
) : Node() {
    /** Stand-in-only: the builder as the caller left it. */
    val builder: LightManager.Builder = LightManager.Builder(type).apply(apply)
}
