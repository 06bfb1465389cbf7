/*
 * Keeps a Compose-observable list of renderable specs keyed by id, a lighting config and a private
 * cache of per-asset bounds. Specs are immutable data classes, so each change swaps a whole list
 * element and observers see the new value. Model animation works as a handshake:
 * setAnimationCommand stores a command and bumps its counter, and the consumer later calls
 * clearAnimationCommand with that counter value. remove and clear drop both the renderable and any
 * cached bounds for it.
 */
package com.seldetia.ar.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.PhysicsType
import com.seldetia.ar.models.WorldTextStyle

class SceneGraphController {
    /**
     * Size and center of an asset in local and world space, plus the scale that was applied,
     * cached per renderable id through setAssetBounds.
     */
    data class AssetBoundsSnapshot(
        val localSize: FloatArray,
        val localCenter: FloatArray,
        val worldSize: FloatArray,
        val worldCenter: FloatArray,
        val appliedScale: FloatArray,
    )

    sealed interface RenderableSpec {
        /**
         * Every lookup and replacement in the controller matches on this id and acts on the first
         * match only.
         */
        val id: String

        data class TextRenderableSpec(
            override val id: String,
            val text: String,
            val style: WorldTextStyle,
            val position: FloatArray = floatArrayOf(0f, 0f, 0f),
            val rotation: FloatArray = floatArrayOf(0f, 0f, 0f, 1f),
            val scaleToUnits: Float = 1.0f,
        ) : RenderableSpec

        data class MarkerRenderableSpec(
            override val id: String,
            val position: FloatArray,
            val radius: Float,
            val color: Int,
            val editable: Boolean = false
        ) : RenderableSpec

        data class PathRenderableSpec(
            override val id: String,
            val points: List<FloatArray>,
            val color: Int,
            val pointRadius: Float
        ) : RenderableSpec

        data class ModelRenderableSpec(
            override val id: String,
            val assetId: String,
            val filePath: String,
            val position: FloatArray = floatArrayOf(0f, 0f, 0f),
            val rotation: FloatArray = floatArrayOf(0f, 0f, 0f, 1f),
            val scaleToUnits: Float? = null,
            val autoAnimate: Boolean = false,
            val editable: Boolean = true,
            val physicsType: PhysicsType = PhysicsType.STATIC,
            val animationCommand: AnimationCommand? = null,
            val animationCommandId: Long = 0L,
            val currentAnimationName: String? = null
        ) : RenderableSpec
    }

    val renderables = mutableStateListOf<RenderableSpec>()
    val lightingConfig = mutableStateOf(LightingConfig())

    /**
     * Replacing in place keeps the element's position in the list; a new id is appended at the
     * end.
     */
    fun upsert(spec: RenderableSpec) {
        val index = renderables.indexOfFirst { it.id == spec.id }
        if (index >= 0) {
            renderables[index] = spec
        } else {
            renderables.add(spec)
        }
    }

    fun getRenderable(id: String): RenderableSpec? = renderables.find { it.id == id }

    // Arrays are copied on the way in and out so the cached bounds cannot be mutated by callers.
    fun setAssetBounds(id: String, bounds: AssetBoundsSnapshot) {
        assetBoundsById[id] = bounds.copy(
            localSize = bounds.localSize.copyOf(),
            localCenter = bounds.localCenter.copyOf(),
            worldSize = bounds.worldSize.copyOf(),
            worldCenter = bounds.worldCenter.copyOf(),
            appliedScale = bounds.appliedScale.copyOf()
        )
    }

    fun getAssetBounds(id: String): AssetBoundsSnapshot? {
        val bounds = assetBoundsById[id] ?: return null
        return bounds.copy(
            localSize = bounds.localSize.copyOf(),
            localCenter = bounds.localCenter.copyOf(),
            worldSize = bounds.worldSize.copyOf(),
            worldCenter = bounds.worldCenter.copyOf(),
            appliedScale = bounds.appliedScale.copyOf()
        )
    }

    /**
     * Cached bounds are dropped even when no renderable with this id is in the list.
     */
    fun remove(id: String) {
        val index = renderables.indexOfFirst { it.id == id }
        if (index >= 0) {
            renderables.removeAt(index)
        }
        assetBoundsById.remove(id)
    }

    /**
     * Remove all renderables and cached bounds.
     */
    fun clear() {
        renderables.clear()
        assetBoundsById.clear()
    }

    /**
     * A plain map rather than Compose state, so storing bounds does not trigger recomposition.
     */
    private val assetBoundsById = mutableMapOf<String, AssetBoundsSnapshot>()

    /**
     * Animation control command for 3D models.
     */
    sealed interface AnimationCommand {
        data class Play(val animationName: String, val loop: Boolean) : AnimationCommand
        object Pause : AnimationCommand
        object Resume : AnimationCommand
        object Stop : AnimationCommand
    }

    /**
     * Update animation playback for a model renderable.
     */
    fun setAnimationCommand(id: String, command: AnimationCommand): Boolean {
        val index = renderables.indexOfFirst { it.id == id }
        if (index < 0) return false
        // A missing id and a non-model spec both report false, so the caller cannot tell the two
        // apart.
        val current = renderables[index] as? RenderableSpec.ModelRenderableSpec ?: return false
        renderables[index] = current.copy(
            animationCommand = command,
            animationCommandId = current.animationCommandId + 1L
        )
        return true
    }

    /**
     * Clear the pending animation command once it has been processed.
     */
    fun clearAnimationCommand(id: String, commandId: Long) {
        val index = renderables.indexOfFirst { it.id == id }
        if (index < 0) return
        val current = renderables[index] as? RenderableSpec.ModelRenderableSpec ?: return
        // Ignores stale acknowledgements: if a command was issued with id 5 and another then
        // raised it to 6, clearing with 5 returns here and the newer command survives.
        if (current.animationCommandId != commandId) return
        // Skips the write when nothing is pending, avoiding a needless list update.
        if (current.animationCommand != null) {
            renderables[index] = current.copy(animationCommand = null)
        }
    }

    /**
     * Update the name of the animation currently set on a model renderable.
     */
    fun updateCurrentAnimation(id: String, animationName: String?) {
        val index = renderables.indexOfFirst { it.id == id }
        if (index < 0) return
        val current = renderables[index] as? RenderableSpec.ModelRenderableSpec ?: return
        // Only the name changes; any pending command and its id are kept.
        renderables[index] = current.copy(currentAnimationName = animationName)
    }
}
