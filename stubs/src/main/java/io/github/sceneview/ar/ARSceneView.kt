// Stand-in for SceneView's ARSceneView (io.github.sceneview.ar), not served here. Part of the
// renderer stand-in (see README): only the companion call the project makes.
package io.github.sceneview.ar

import com.google.android.filament.Engine
import io.github.sceneview.environment.Environment

class ARSceneView private constructor() {
    companion object {
        /** The AR default environment: no image-based light of its own. */
        fun createAREnvironment(engine: Engine): Environment = Environment(indirectLight = null)
    }
}
