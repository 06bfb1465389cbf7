// Stand-in for SceneView's buffer helper (io.github.sceneview.utils), not served here. Part of the
// renderer stand-in (see README): reads an asset file into a buffer.
package io.github.sceneview.utils

import android.content.res.AssetManager
import java.nio.ByteBuffer

fun AssetManager.readBuffer(fileLocation: String): ByteBuffer =
    open(fileLocation).use { ByteBuffer.wrap(it.readBytes()) }
