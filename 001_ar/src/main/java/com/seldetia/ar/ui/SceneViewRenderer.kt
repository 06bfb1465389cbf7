package com.seldetia.ar.ui

import android.net.Uri
import android.util.Log
import dev.romainguy.kotlin.math.Float4
import io.github.sceneview.node.ModelNode
import java.io.File

/**
 * Strings with a scheme pass through unchanged; absolute paths become file URIs; relative paths
 * are returned as given.
 */
internal fun resolveModelLocation(rawPath: String): String {
    val uri = Uri.parse(rawPath)
    if (uri.scheme != null) return rawPath

    val localFile = File(rawPath)
    // e.g. "/sdcard/m.glb" becomes "file:/sdcard/m.glb", while "models/m.glb" stays as is.
    return if (localFile.isAbsolute) localFile.toURI().toString() else rawPath
}

/**
 * Unpacks an ARGB int into RGBA floats in 0..1, e.g. 0x80FF0000 gives (1, 0, 0, about 0.502).
 */
internal fun Int.toSceneColor(): Float4 {
    val alpha = ((this shr 24) and 0xFF) / 255f
    val red = ((this shr 16) and 0xFF) / 255f
    val green = ((this shr 8) and 0xFF) / 255f
    val blue = (this and 0xFF) / 255f
    return Float4(red, green, blue, alpha)
}

internal fun handleAnimationCommand(
    node: ModelNode,
    command: SceneGraphController.AnimationCommand,
    spec: SceneGraphController.RenderableSpec.ModelRenderableSpec,
    controller: SceneGraphController
) {
    Log.d(
        "SceneViewRenderer",
        "[ANIMATION] Handling command=${command::class.simpleName} node=${node.name} specId=${spec.id} currentAnimation=${spec.currentAnimationName} animationCount=${node.animationCount}"
    )
    // Play and Stop failures are logged, not thrown, so one bad command cannot break the caller.
    when (command) {
        is SceneGraphController.AnimationCommand.Play -> {
            try {
                node.playAnimation(command.animationName, loop = command.loop)
                Log.d("SceneViewRenderer", "[ANIMATION] ✅ Play started node=${node.name} animation=${command.animationName} loop=${command.loop}")
                // The tracked animation is only updated after playAnimation returns without
                // throwing.
                controller.updateCurrentAnimation(spec.id, command.animationName)
            } catch (e: Exception) {
                Log.e("SceneViewRenderer", "[ANIMATION] ❌ Failed to play animation '${command.animationName}' on node=${node.name}: ${e.message}", e)
            }
        }
        // Pause/resume are not supported by this SceneView version; only a warning is logged.
        SceneGraphController.AnimationCommand.Pause -> {
            Log.w("SceneViewRenderer", "[ANIMATION] Pause animation not supported in SceneView 2.3.3 (node=${node.name})")
        }
        SceneGraphController.AnimationCommand.Resume -> {
            Log.w("SceneViewRenderer", "[ANIMATION] Resume animation not supported in SceneView 2.3.3 (node=${node.name})")
        }
        SceneGraphController.AnimationCommand.Stop -> {
            // Stop relies on the tracked name, because the node is stopped by animation name.
            val activeAnimationName = spec.currentAnimationName
            if (activeAnimationName != null) {
                try {
                    node.stopAnimation(activeAnimationName)
                    Log.d("SceneViewRenderer", "[ANIMATION] ✅ Stopped animation '$activeAnimationName' on node=${node.name}")
                } catch (e: Exception) {
                    Log.e("SceneViewRenderer", "[ANIMATION] ❌ Failed to stop animation '$activeAnimationName' on node=${node.name}: ${e.message}", e)
                }
            } else {
                Log.w("SceneViewRenderer", "[ANIMATION] Stop requested but no tracked currentAnimationName for specId=${spec.id}")
            }
            // Tracking is cleared even when no name was tracked or stopping failed, so a later
            // Stop does not retry a stale name.
            controller.updateCurrentAnimation(spec.id, null)
        }
    }
}
