package com.seldetia.ar

import android.net.Uri
import com.seldetia.ar.models.PIKDAsset
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load an asset from the app's assets folder.
 * The asset is copied into the cache directory and loaded from there;
 * an I/O failure is reported as `AssetNotFound`, anything else as `AssetLoadFailed`
 * unless it already is a [PIKDError].
 */
suspend fun loadAssetFromBundle(
    assetName: String,
    assetId: String?,
    completion: (Result<PIKDAsset>) -> Unit
) {
    try {
        // A blank or whitespace-only name falls back to the asset id, then to "bundle-asset", so
        // the cache file always has a name.
        val normalizedName = assetName.trim().ifEmpty { assetId ?: "bundle-asset" }
        val bundleDir = File(PIKDARSDK.appContext.cacheDir, "PIKDARKit/bundle").apply {
            if (!exists()) mkdirs()
        }
        // A name with folders (e.g. "models/robot.glb") gets the same folders under the cache.
        val outFile = File(bundleDir, normalizedName).apply { parentFile?.mkdirs() }
        // The copy runs on the IO dispatcher; an IOException from it is reported as AssetNotFound.
        withContext(Dispatchers.IO) {
            copyAssetToFile(assetName, outFile)
        }
        val localUri = Uri.fromFile(outFile)
        // The id passed on is assetId when given, otherwise the trimmed file name.
        PIKDARSDK.assetManager.loadAsset(
            localUri,
            assetId ?: normalizedName,
            completion = completion
        )
    } catch (e: CancellationException) {
        // Cancellation of the caller propagates instead of being reported as a load failure.
        throw e
    } catch (e: IOException) {
        reportAssetNotFound(completion)
    } catch (e: Exception) {
        reportAssetLoadError(completion, e)
    }
}
