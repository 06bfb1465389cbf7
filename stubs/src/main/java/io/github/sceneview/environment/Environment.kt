// Stand-in for SceneView's Environment (io.github.sceneview.environment), not served here. Part of
// the renderer stand-in (see README): it keeps the indirect light it was built with.
package io.github.sceneview.environment

import com.google.android.filament.IndirectLight

data class Environment(val indirectLight: IndirectLight? = null)
