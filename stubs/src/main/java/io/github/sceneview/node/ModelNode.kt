// Stand-in for SceneView's ModelNode (io.github.sceneview.node), not served here. Part of the
// renderer stand-in (see README): the node takes its animations, material variants and bounding box
// from the model file's glTF JSON and records which animations were played and stopped.
package io.github.sceneview.node

import com.google.android.filament.Box
import com.google.android.filament.gltfio.FilamentInstance
import dev.romainguy.kotlin.math.Float3

/**
 * [autoAnimate] starts every animation, looping. [scaleToUnits] sets a uniform scale that makes the
 * model's largest dimension that many units. Animations never end on their own here (no clock runs).
 */
open class ModelNode(
    val modelInstance: FilamentInstance,
    autoAnimate: Boolean = true,
    scaleToUnits: Float? = null
) : Node() {

    private val animationNames = modelInstance.asset.animationNames
    private val playing = LinkedHashMap<String, Boolean>()
    private val stopped = mutableListOf<String>()

    /** Stand-in-only: the animations playing now, by name, each with its loop flag, in play order. */
    val playingAnimations: Map<String, Boolean> get() = LinkedHashMap(playing)

    /** Stand-in-only: the names of the animations stopped so far, in order. */
    val stoppedAnimations: List<String> get() = stopped.toList()

    val animationCount: Int get() = animationNames.size

    val materialVariantNames: List<String> get() = modelInstance.asset.materialVariantNames

    val boundingBox: Box get() = modelInstance.asset.boundingBox

    init {
        if (autoAnimate) animationNames.forEach { playing[it] = true }
        if (scaleToUnits != null) {
            val largest = boundingBox.halfExtent.maxOrNull()?.times(2f) ?: 0f
            if (largest > 0f) {
                val s = scaleToUnits / largest
                scale = Float3(s, s, s)
            }
        }
    }

    /** An unknown name does nothing. */
    fun playAnimation(animationName: String, speed: Float = 1f, loop: Boolean = true) {
        if (animationName in animationNames) {
            playing.remove(animationName)
            playing[animationName] = loop
        }
    }

    fun stopAnimation(animationName: String) {
        if (playing.remove(animationName) != null) stopped += animationName
    }

    fun stopAnimation(animationIndex: Int) {
        animationNames.getOrNull(animationIndex)?.let { stopAnimation(it) }
    }

    override val hitCenter: Float3
        get() {
            val c = boundingBox.center
            return Float3(position.x + c[0] * scale.x, position.y + c[1] * scale.y, position.z + c[2] * scale.z)
        }

    override val hitRadius: Float get() = (boundingBox.halfExtent.maxOrNull() ?: 0f) * maxScale()
}
