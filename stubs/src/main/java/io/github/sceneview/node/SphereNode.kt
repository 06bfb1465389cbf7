// Stand-in for SceneView's SphereNode (io.github.sceneview.node), not served here. Part of the
// renderer stand-in (see README): it keeps its radius, centre and material; nothing is drawn.
package io.github.sceneview.node

import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import dev.romainguy.kotlin.math.Float3

/** [center] is in the node's own space (the sphere's geometry is built around it). */
open class SphereNode(
    val engine: Engine,
    val radius: Float = 1f,
    val center: Float3 = Float3(),
    val materialInstance: MaterialInstance? = null
) : Node() {

    override val hitCenter: Float3
        get() = Float3(position.x + center.x * scale.x, position.y + center.y * scale.y, position.z + center.z * scale.z)

    override val hitRadius: Float get() = radius * maxScale()
}
