// Stand-in for SceneView (io.github.sceneview), a 3D/AR scene library on Filament, which is not
// served here and needs a GPU. The renderer stand-in (see README) draws nothing; it lets the
// project's renderer code run. This file: the SceneView constant the project reads.
package io.github.sceneview

class SceneView private constructor() {
    companion object {
        const val DEFAULT_MAIN_LIGHT_INTENSITY = 100_000f
    }
}
