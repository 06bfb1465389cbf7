/*
 * Applies each renderables list emitted by SceneContent's snapshot flow to the scene through
 * syncSceneGraph, using the engine and loaders of the composition it was created in. Each sync is
 * timed with the monotonic elapsedRealtime clock, and a slow sync is logged as a warning with the
 * spec count. Because emit suspends for the whole sync and the flow is conflated, lists that
 * arrive in the meantime collapse into the newest one.
 */
package com.seldetia.ar.ui

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.filament.Engine
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.Node
import kotlinx.coroutines.flow.FlowCollector

internal class SpecSyncCollector(
    private val renderer: SceneViewRenderer,
    private val childNodes: SnapshotStateList<Node>,
    private val engine: Engine,
    private val modelLoader: ModelLoader,
    private val materialLoader: MaterialLoader
) : FlowCollector<List<SceneGraphController.RenderableSpec>> {
    override suspend fun emit(value: List<SceneGraphController.RenderableSpec>) {
        val syncStart = SystemClock.elapsedRealtime()
        renderer.syncSceneGraph(
            specs = value,
            childNodes = childNodes,
            engine = engine,
            modelLoader = modelLoader,
            materialLoader = materialLoader
        )
        val syncDuration = SystemClock.elapsedRealtime() - syncStart
        // Report syncs that take longer than 24 ms.
        if (syncDuration > 24) {
            Log.w(
                "SceneViewRenderer",
                "[SCENE-SYNC] slow sync=${syncDuration}ms specCount=${value.size}"
            )
        }
    }
}
