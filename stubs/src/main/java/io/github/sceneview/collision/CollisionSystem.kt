// Stand-in for SceneView's collision system (io.github.sceneview.collision), not served here. Part of
// the renderer stand-in (see README); a type only: the stand-in ARScene picks nodes itself.
package io.github.sceneview.collision

import com.google.android.filament.View

class CollisionSystem(val view: View)
