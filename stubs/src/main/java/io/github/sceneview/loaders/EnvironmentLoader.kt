// Stand-in for SceneView's EnvironmentLoader (io.github.sceneview.loaders), not served here. Part of
// the renderer stand-in (see README): it checks that the buffer holds a Radiance HDR image and
// builds an environment whose indirect light has the intensity the caller set; no skybox is drawn.
package io.github.sceneview.loaders

import android.content.Context
import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import io.github.sceneview.environment.Environment
import java.nio.Buffer
import java.nio.ByteBuffer

class EnvironmentLoader(val engine: Engine, val context: Context) {

    /** Null when [buffer] is not a Radiance HDR file (it must start with "#?"). */
    fun createHDREnvironment(
        buffer: Buffer,
        indirectLightApply: IndirectLight.Builder.() -> Unit = {},
        createSkybox: Boolean = true
    ): Environment? {
        val bytes = (buffer as? ByteBuffer)?.duplicate() ?: return null
        if (bytes.remaining() < 2 || bytes.get() != '#'.code.toByte() || bytes.get() != '?'.code.toByte()) return null
        return Environment(indirectLight = IndirectLight.Builder().apply(indirectLightApply).build(engine))
    }
}
