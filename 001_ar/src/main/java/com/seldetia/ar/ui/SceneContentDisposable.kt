/*
 * Tears down the AR scene content when SceneContent's DisposableEffect leaves the composition. It
 * first pauses the renderer's view window manager, then has the renderer stop animations, destroy
 * every root node and clear its node maps and model caches.
 */
package com.seldetia.ar.ui

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.github.sceneview.node.Node

internal class SceneContentDisposable(
    private val scope: DisposableEffectScope,
    private val renderer: SceneViewRenderer,
    private val childNodes: SnapshotStateList<Node>
) : DisposableEffectResult {
    override fun dispose() {
        // A failing pause() is only logged so the scene content is still disposed.
        runCatching { renderer.viewNodeWindowManager.pause() }
            .onFailure { error ->
                Log.w(
                    "SceneViewRenderer",
                    "[LIFECYCLE] viewNodeWindowManager.pause() during onDispose " +
                        "failed: ${error.message}"
                )
            }
        renderer.disposeSceneContent(childNodes)
    }
}
