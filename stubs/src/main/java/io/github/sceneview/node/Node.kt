// Stand-in for SceneView's Node (io.github.sceneview.node), not served here. Part of the renderer
// stand-in (see README): a node holds its name, transform and flags; nothing is drawn. Nodes have
// no parent here (the project keeps them flat), so the world position is the position.
package io.github.sceneview.node

import dev.romainguy.kotlin.math.Float3

open class Node {
    var name: String? = null
    var isEditable: Boolean = false
    var isTouchable: Boolean = true
    var isHittable: Boolean = true
    var position: Float3 = Float3()
    /** Euler angles in degrees. */
    var rotation: Float3 = Float3()
    var scale: Float3 = Float3(1f, 1f, 1f)
    val worldPosition: Float3 get() = position

    /** Stand-in-only: true once [destroy] was called. */
    var isDestroyed: Boolean = false
        private set

    open fun destroy() {
        isDestroyed = true
    }

    /** Where the node's visible centre is in the world, for picking by touch (see ARScene). */
    internal open val hitCenter: Float3 get() = worldPosition

    /** About how far the node reaches from [hitCenter], in metres; 0 when it has no size. */
    internal open val hitRadius: Float get() = 0f

    internal fun maxScale(): Float = maxOf(kotlin.math.abs(scale.x), kotlin.math.abs(scale.y), kotlin.math.abs(scale.z))
}
