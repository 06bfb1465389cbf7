// Stand-in for SceneView's ModelLoader (io.github.sceneview.loaders), not served here. Part of the
// renderer stand-in (see README): it reads the model file it is given and parses its glTF JSON
// (a .gltf file, or the JSON chunk of a .glb); nothing is uploaded to a GPU.
package io.github.sceneview.loaders

import android.content.Context
import android.net.Uri
import com.google.android.filament.Engine
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.FilamentInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.net.URL

class ModelLoader(val engine: Engine, val context: Context) {

    /**
     * [fileLocation] is a `file:` URI, an absolute path, an http(s) URL, or else a path in the app's
     * assets. A missing file throws; bytes that are neither glTF JSON nor GLB give null.
     */
    suspend fun loadModel(fileLocation: String): FilamentAsset? =
        FilamentAsset.parse(readBytes(fileLocation))

    fun createInstance(model: FilamentAsset): FilamentInstance? = FilamentInstance(model)

    suspend fun loadModelInstance(fileLocation: String): FilamentInstance? =
        loadModel(fileLocation)?.let { createInstance(it) }

    private suspend fun readBytes(fileLocation: String): ByteArray =
        when (Uri.parse(fileLocation).scheme?.lowercase()) {
            "file" -> File(URI(fileLocation)).readBytes()
            "http", "https" -> withContext(Dispatchers.IO) { URL(fileLocation).openStream().use { it.readBytes() } }
            else -> if (File(fileLocation).isAbsolute) {
                File(fileLocation).readBytes()
            } else {
                context.assets.open(fileLocation).use { it.readBytes() }
            }
        }
}
