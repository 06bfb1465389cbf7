// Stand-in for Filament's glTF loader types (com.google.android.filament.gltfio), not served here.
// Part of the renderer stand-in (see README): nothing is uploaded to a GPU; an asset is what the
// model file's glTF JSON says: its animation names, its material variants and its bounding box.
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A loaded glTF / GLB model. [animationNames] and [materialVariantNames] are stand-in-only members
 * (a real asset reaches them through its animator and instances); [boundingBox] is the union of the
 * POSITION accessors' min / max over all mesh primitives (node transforms are not applied).
 */
class FilamentAsset internal constructor(
    val animationNames: List<String>,
    val materialVariantNames: List<String>,
    val boundingBox: Box
) {
    companion object {
        private const val GLB_MAGIC = 0x46546C67 // "glTF"
        private const val CHUNK_JSON = 0x4E4F534A // "JSON"

        /** Reads a GLB (its JSON chunk) or a glTF JSON file; null when the bytes are neither. */
        internal fun parse(bytes: ByteArray): FilamentAsset? {
            val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val text = if (bytes.size >= 20 && le.getInt(0) == GLB_MAGIC) {
                val chunkLength = le.getInt(12)
                if (le.getInt(16) != CHUNK_JSON || chunkLength < 0 || 20 + chunkLength > bytes.size) return null
                String(bytes, 20, chunkLength, Charsets.UTF_8)
            } else {
                String(bytes, Charsets.UTF_8)
            }
            val json = try {
                JSONObject(text.trim())
            } catch (e: Exception) {
                return null
            }
            val animations = json.optJSONArray("animations") ?: JSONArray()
            val animationNames = (0 until animations.length()).map { animations.optJSONObject(it)?.optString("name", "") ?: "" }
            val variants = json.optJSONObject("extensions")?.optJSONObject("KHR_materials_variants")?.optJSONArray("variants") ?: JSONArray()
            val variantNames = (0 until variants.length()).map { variants.optJSONObject(it)?.optString("name", "") ?: "" }
            return FilamentAsset(animationNames, variantNames, positionBounds(json))
        }

        private fun positionBounds(json: JSONObject): Box {
            val min = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
            val max = floatArrayOf(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
            var found = false
            val accessors = json.optJSONArray("accessors") ?: JSONArray()
            val meshes = json.optJSONArray("meshes") ?: JSONArray()
            for (m in 0 until meshes.length()) {
                val primitives = meshes.optJSONObject(m)?.optJSONArray("primitives") ?: continue
                for (p in 0 until primitives.length()) {
                    val index = primitives.optJSONObject(p)?.optJSONObject("attributes")?.optInt("POSITION", -1) ?: -1
                    val accessor = accessors.optJSONObject(index) ?: continue
                    val aMin = accessor.optJSONArray("min") ?: continue
                    val aMax = accessor.optJSONArray("max") ?: continue
                    if (aMin.length() < 3 || aMax.length() < 3) continue
                    for (i in 0..2) {
                        min[i] = minOf(min[i], aMin.getDouble(i).toFloat())
                        max[i] = maxOf(max[i], aMax.getDouble(i).toFloat())
                    }
                    found = true
                }
            }
            if (!found) return Box(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, 0f, 0f))
            return Box(
                FloatArray(3) { (min[it] + max[it]) / 2f },
                FloatArray(3) { (max[it] - min[it]) / 2f }
            )
        }
    }
}

/** One instance of a loaded asset (SceneView calls it a ModelInstance). */
class FilamentInstance internal constructor(val asset: FilamentAsset)
