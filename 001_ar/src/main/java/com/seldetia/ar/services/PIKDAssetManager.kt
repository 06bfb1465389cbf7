/*
 * Loads 3D model assets from http(s), file or content URIs, or from the app's bundled models
 * folder. It copies each one into a cache directory, unpacks ZIP archives and reads animation
 * names out of GLB or glTF JSON. A URL load runs in this order: validate, check the memory cache,
 * fetch or open the source, write the file, resolve the model file, parse animations, register in
 * the caches, then notify. Three synchronized maps hold the shared state: assets keyed by URL
 * string, assets keyed by ID, and per-URL metadata listing the files that clearCache deletes.
 * Delegate events and completion callbacks for URL loads fire on IO threads.
 */
package com.seldetia.ar.services

import android.content.Context
import android.net.Uri
import android.util.Log
import com.seldetia.ar.models.AssetMetadata
import com.seldetia.ar.models.AssetType
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Manages downloading, caching, and lifecycle of 3D assets.
 * This is the core asset management system for Android.
 */
class PIKDAssetManager(private val context: Context) {

    // Delegate for asset events
    var delegate: PIKDAssetManagerDelegate? = null

    private var configuration: PIKDConfig? = null

    // HTTP client for asset downloads
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Memory cache for loaded assets. The maps are synchronized because loads finish on IO
    // threads; iterating one holds its lock.
    private val assetCache = Collections.synchronizedMap(mutableMapOf<String, PIKDAsset>())

    // Assets by ID
    private val assetsById = Collections.synchronizedMap(mutableMapOf<String, PIKDAsset>())

    // Disk cache directory
    private val cacheDirectory: File by lazy {
        // The directory is created the first time any code touches cacheDirectory.
        File(context.cacheDir, "PIKDARKit/Assets").also {
            it.mkdirs()
        }
    }

    // Cache metadata by asset URL
    private val cacheMetadata = Collections.synchronizedMap(mutableMapOf<String, AssetCacheMetadata>())

    /**
     * SupervisorJob keeps one failed load from cancelling the other loads in the scope; destroy
     * cancels all of them.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Supported asset extensions
    private val supportedExtensions = setOf("glb", "gltf", "usdz", "zip")

    companion object {
        private const val TAG = "PIKDAssetManager"
    }

    private fun logDebug(message: String) {
        Log.d(TAG, message)
    }

    private fun logWarn(message: String) {
        Log.w(TAG, message)
    }

    /**
     * Configures the asset manager with the given configuration.
     */
    fun configure(config: PIKDConfig) {
        configuration = config
    }

    /**
     * Loads an asset asynchronously from a URL.
     * Validates URL, checks cache, downloads if needed, extracts animations.
     * @param url The asset URL (GLB/GLTF)
     * @param assetId Optional ID for the asset
     * @param bypassCache Skip the memory cache lookup
     * @param completion Completion callback
     */
    fun loadAsset(url: Uri, assetId: String?, bypassCache: Boolean = false, completion: (Result<PIKDAsset>) -> Unit) {
        logDebug("[LOAD] Requested url=$url assetId=$assetId bypassCache=$bypassCache")

        // Validate URL
        val validationResult = validateAssetURL(url)
        // A rejected URL completes at once on the caller's thread, before any delegate event and
        // before an ID is made.
        if (validationResult.isFailure) {
            val error = validationResult.exceptionOrNull()
                logWarn("[LOAD] Validation failed for url=$url reason=${error?.message}")
            completion(Result.failure(error ?: PIKDError.InvalidAssetURL))
            return
        }

        // Generate asset ID if needed
        val finalAssetId = assetId ?: UUID.randomUUID().toString()

        // Emit loading started
        delegate?.assetManagerDidStartLoadingAsset(this, url, finalAssetId)

        // Everything below runs on an IO thread, so delegate methods and completion are called off
        // the main thread.
        scope.launch {
            // Check memory cache first
            val cachedAsset = if (bypassCache) null else assetCache[url.toString()]
            // A cache hit needs a non-null localUrl; bypassCache only skips this lookup, and the
            // new download still replaces the entry for the URL.
            if (cachedAsset != null && cachedAsset.localUrl != null) {
                logDebug("[LOAD] Cache hit assetId=${cachedAsset.id} localUrl=${cachedAsset.localUrl} animations=${cachedAsset.animationDefinitions.size}")
                cacheMetadata[url.toString()]?.lastAccessDate = Date()
                // If the caller asks for a different ID, a copy with that ID is delivered and
                // registered, and the cached entry keeps its own ID. For example, cached "a"
                // requested as "b" puts a copy "b" into assetsById.
                val deliveredAsset = if (cachedAsset.id == finalAssetId) {
                    cachedAsset
                } else {
                    cachedAsset.copy(id = finalAssetId)
                }
                assetsById[finalAssetId] = deliveredAsset
                delegate?.assetManagerDidLoadAsset(this@PIKDAssetManager, deliveredAsset)
                completion(Result.success(deliveredAsset))
                return@launch
            }

            // Download asset. OkHttp takes only http(s): file and content URIs are read through the
            // ContentResolver instead, with no response.
            val isLocal = url.scheme?.lowercase() in setOf("file", "content")

            // execute() blocks this IO thread for up to the 30-second timeouts. On failure paths
            // completion runs before the delegate, while on success the delegate runs first.
            val response = try {
                if (isLocal) null else httpClient.newCall(Request.Builder().url(url.toString()).build()).execute()
            } catch (e: Exception) {
                logWarn("[LOAD] Download failed (network/IO) url=$url error=${e.message}")
                completion(Result.failure(PIKDError.AssetDownloadFailed))
                delegate?.assetManagerDidFailToLoadAsset(this@PIKDAssetManager, finalAssetId, PIKDError.AssetDownloadFailed)
                return@launch
            }

            // A null response means a local URI, so only real non-2xx HTTP responses take this
            // branch.
            if (response != null && !response.isSuccessful) {
                logWarn("[LOAD] HTTP failure url=$url code=${response.code}")
                completion(Result.failure(PIKDError.AssetDownloadFailed))
                delegate?.assetManagerDidFailToLoadAsset(this@PIKDAssetManager, finalAssetId, PIKDError.AssetDownloadFailed)
                response.close()
                return@launch
            }

            logDebug("[LOAD] HTTP success url=$url code=${response?.code} contentType=${response?.body?.contentType()} contentLength=${response?.body?.contentLength() ?: -1}")

            // Determine file extension
            val path = url.path
            val ext = path?.substringAfterLast('.', "glb")
            // The file is named by asset ID, so reusing an ID overwrites the earlier file.
            val localFile = File(cacheDirectory, "$finalAssetId.$ext")

            // A missing body or an unreadable local file fails the load instead of leaving an
            // asset whose local file was never written.
            val source = try {
                // The ContentResolver serves both file and content schemes here; any exception it
                // throws is turned into a null source.
                if (isLocal) context.contentResolver.openInputStream(url) else response?.body?.byteStream()
            } catch (e: Exception) {
                null
            }
            if (source == null) {
                logWarn("[LOAD] No content to read url=$url")
                completion(Result.failure(PIKDError.AssetDownloadFailed))
                delegate?.assetManagerDidFailToLoadAsset(this@PIKDAssetManager, finalAssetId, PIKDError.AssetDownloadFailed)
                response?.close()
                return@launch
            }

            // Write to disk with progress tracking. A connection lost or timed out mid-body fails
            // the load and removes the partial file.
            try {
                // Closing the input through use also closes the response body stream.
                source.use { input ->
                    localFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var totalBytes = 0L
                        // The value is -1 for local sources or unknown lengths, and then no
                        // progress events are sent.
                        val contentLength = response?.body?.contentLength() ?: -1L

                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalBytes += bytesRead

                            // Progress is a fraction, so 8192 bytes of 16384 reports 0.5.
                            if (contentLength > 0) {
                                val progress = totalBytes.toDouble() / contentLength
                                delegate?.assetManagerDidUpdateProgress(this@PIKDAssetManager, finalAssetId, progress)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                logWarn("[LOAD] Download failed while writing url=$url error=${e.message}")
                // Deleting the partial file keeps a later load from finding a truncated model.
                localFile.delete()
                response?.close()
                completion(Result.failure(PIKDError.AssetDownloadFailed))
                delegate?.assetManagerDidFailToLoadAsset(this@PIKDAssetManager, finalAssetId, PIKDError.AssetDownloadFailed)
                return@launch
            }
            response?.close()

            logDebug("[LOAD] Saved asset file path=${localFile.absolutePath} size=${localFile.length()} ext=${localFile.extension.lowercase()}")

            // ZIP extraction errors, bad entry paths, and archives with no model all end here as
            // InvalidAssetFormat.
            val resolvedAsset = try {
                resolveDownloadedAssetFile(localFile, finalAssetId)
            } catch (e: Exception) {
                logWarn("[LOAD] Failed to process downloaded asset file path=${localFile.absolutePath}: ${e.message}")
                completion(Result.failure(PIKDError.InvalidAssetFormat))
                delegate?.assetManagerDidFailToLoadAsset(this@PIKDAssetManager, finalAssetId, PIKDError.InvalidAssetFormat)
                return@launch
            }

            val modelFile = resolvedAsset.modelFile

            logDebug("[LOAD] Resolved model file path=${modelFile.absolutePath} size=${modelFile.length()} ext=${modelFile.extension.lowercase()} cleanupTargets=${resolvedAsset.cleanupTargets.map { it.name }}")

            // Extract animation definitions
            val animationDefinitions = extractAnimationDefinitions(modelFile)
            logDebug("[LOAD] Parsed animations count=${animationDefinitions.size} names=${animationDefinitions.joinToString(prefix = "[", postfix = "]")}")

            // Create asset
            val asset = PIKDAsset(
                id = finalAssetId,
                name = modelFile.nameWithoutExtension,
                type = inferAssetType(Uri.fromFile(modelFile)),
                url = url,
                localUrl = Uri.fromFile(modelFile),
                metadata = AssetMetadata(),
                animationDefinitions = animationDefinitions
            )

            // Store in caches
            assetCache[url.toString()] = asset
            // Type and name come from the resolved model file, so a ZIP URL gets the type of the
            // file inside it. Metadata records that model file and its cleanup targets for
            // clearCache.
            assetsById[asset.id] = asset
            cacheMetadata[url.toString()] = AssetCacheMetadata(
                url = url,
                localFile = modelFile,
                fileSize = modelFile.length(),
                downloadDate = Date(),
                lastAccessDate = Date(),
                cleanupTargets = resolvedAsset.cleanupTargets
            )

            logDebug("[LOAD] Asset ready assetId=${asset.id} type=${asset.type} localUrl=${asset.localUrl}")

            // Emit loaded
            delegate?.assetManagerDidLoadAsset(this@PIKDAssetManager, asset)
            completion(Result.success(asset))
        }
    }

    /**
     * Load an asset from the app's bundled assets directory.
     */
    fun loadAssetFromBundle(assetName: String, assetId: String?, completion: (Result<PIKDAsset>) -> Unit) {
        // This runs entirely on the caller's thread and sends no delegate events. The name is not
        // validated, and any IO error during the copy is not caught and reaches the caller.
        val finalAssetId = assetId ?: UUID.randomUUID().toString()

        // Copy from bundled assets to cache
        val assetPath = "models/$assetName"
        // A missing file under models/ completes with AssetNotFound.
        val inputStream = try {
            context.assets.open(assetPath)
        } catch (e: Exception) {
            completion(Result.failure(PIKDError.AssetNotFound))
            return
        }

        // "robot.glb" becomes "<id>.glb", while a name with no dot keeps the whole name as its
        // extension.
        val localFile = File(cacheDirectory, "$finalAssetId.${assetName.substringAfterLast('.')}")
        inputStream.use { input ->
            localFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // Extract animations
        val animationDefinitions = extractAnimationDefinitions(localFile)

        // Create and register asset
        val asset = PIKDAsset(
            id = finalAssetId,
            name = assetName.substringBeforeLast('.'),
            type = inferAssetType(Uri.parse(assetName)),
            url = Uri.parse("file:///android_asset/$assetPath"),
            localUrl = Uri.fromFile(localFile),
            metadata = AssetMetadata(),
            animationDefinitions = animationDefinitions
        )

        assetCache[asset.url.toString()] = asset
        assetsById[asset.id] = asset
        // No cleanupTargets are given here.
        cacheMetadata[asset.url.toString()] = AssetCacheMetadata(
            url = asset.url,
            localFile = localFile,
            fileSize = localFile.length(),
            downloadDate = Date(),
            lastAccessDate = Date()
        )

        completion(Result.success(asset))
    }

    /**
     * Get an asset by its ID.
     */
    fun getAsset(id: String): PIKDAsset? = assetsById[id]

    /**
     * Get all loaded assets.
     */
    fun getAllAssets(): List<PIKDAsset> = synchronized(assetsById) { assetsById.values.toList() }

    /**
     * Unload an asset by its ID and drop its cache entries.
     */
    fun unloadAsset(assetId: String) {
        // Unknown IDs are ignored.
        val asset = assetsById[assetId] ?: return

        asset.clearCache()

        assetsById.remove(assetId)
        // This removes every URL entry whose asset carries this ID. Files on disk stay in place;
        // only clearCache deletes them.
        assetCache.entries.removeIf { it.value.id == assetId }

        // Metadata is matched by the asset's source URL, not by ID.
        cacheMetadata.entries.removeIf { it.value.url == asset.url }
    }

    /**
     * Clear all asset caches (memory and disk).
     */
    fun clearCache() {
        // Targets are gathered under the lock, then deduplicated by path and deleted outside it,
        // so a ZIP and its extraction folder are each deleted once.
        synchronized(cacheMetadata) { cacheMetadata.values.flatMap { it.cleanupTargets } }
            .distinctBy { it.absolutePath }
            .forEach { deleteRecursivelyQuietly(it) }

        cacheMetadata.clear()
        assetCache.clear()
        assetsById.clear()
    }

    /**
     * Cleanup when PIKD is terminating.
     */
    fun destroy() {
        // Cancelling stops pending loads, but files already written stay on disk.
        scope.cancel()
        assetCache.clear()
        assetsById.clear()
        cacheMetadata.clear()
        delegate = null
        Log.d(TAG, "Asset manager destroyed, caches cleared")
    }

    // Private helpers

    private fun validateAssetURL(url: Uri): Result<Uri> {
        // Check scheme
        val scheme = url.scheme?.lowercase()
        // A URI with no scheme gives null, which is not in the list and is rejected.
        if (scheme !in listOf("http", "https", "file", "content")) {
            logWarn("[VALIDATE] Unsupported URI scheme scheme=$scheme url=$url")
            return Result.failure(PIKDError.InvalidAssetURL)
        }

        // Check extension
        val path = url.path ?: return Result.failure(PIKDError.InvalidAssetFormat)
        // A path with no dot gives "", which fails the check below. "m.GLB" lowercases to "glb"
        // and passes.
        val ext = path.substringAfterLast('.', "").lowercase()

        if (ext !in supportedExtensions) {
            logWarn("[VALIDATE] Unsupported asset extension ext=$ext url=$url supported=$supportedExtensions")
            return Result.failure(PIKDError.InvalidAssetFormat)
        }

        if (ext == "zip") {
            logDebug("[VALIDATE] ZIP asset accepted for extraction path url=$url")
        }

        return Result.success(url)
    }

    /**
     * Only "usdz" maps to USDZ; glTF and any other extension are reported as GLB.
     */
    private fun inferAssetType(uri: Uri): AssetType {
        val path = uri.path ?: uri.lastPathSegment ?: ""
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "glb" -> AssetType.GLB
            "gltf" -> AssetType.GLB
            "usdz" -> AssetType.USDZ
            else -> AssetType.GLB
        }
    }

    /**
     * Currently a no-op.
     */
    fun resetActiveInstances() {
    }

    /**
     * Any parse error gives an empty list, so a broken animation block never fails a load.
     */
    internal fun extractAnimationDefinitions(file: File): List<String> {
        return try {
            when (file.extension.lowercase()) {
                "gltf" -> parseAnimationNamesFromGltfJson(file.readText(Charsets.UTF_8))
                "glb" -> extractAnimationNamesFromGlb(file)
                else -> emptyList()
            }
        } catch (e: Exception) {
            logWarn("Failed to extract animations from ${file.name}: ${e.message}")
            emptyList()
        }
    }

    /**
     * The whole file is read into memory.
     */
    private fun extractAnimationNamesFromGlb(file: File): List<String> {
        val data = file.readBytes()
        // Twenty bytes is the 12-byte header plus one 8-byte chunk header.
        if (data.size < 20) return emptyList()

        val glbMagic = 0x46546C67  // "glTF"
        val jsonChunkType = 0x4E4F534A  // "JSON"

        val magic = readUInt32LE(data, 0)
        if (magic != glbMagic) return emptyList()

        // Chunks start after the 12-byte header, which holds magic, version and total length.
        var offset = 12
        while (offset + 8 <= data.size) {
            val chunkLength = readUInt32LE(data, offset)
            val chunkType = readUInt32LE(data, offset + 4)
            offset += 8

            // Lengths of 2^31 or more read as negative ints and stop the scan, as does a chunk
            // running past the end.
            if (chunkLength < 0 || offset + chunkLength > data.size) break

            if (chunkType == jsonChunkType) {
                val rawJson = data.copyOfRange(offset, offset + chunkLength).toString(Charsets.UTF_8)
                // Trailing padding is stripped before the JSON parse.
                val jsonContent = rawJson.trimEnd('\u0000', ' ', '\n', '\r', '\t')
                return parseAnimationNamesFromGltfJson(jsonContent)
            }

            offset += chunkLength
        }

        return emptyList()
    }

    /**
     * Animations with a blank or missing name are given an index-based name.
     */
    private fun parseAnimationNamesFromGltfJson(jsonContent: String): List<String> {
        val root = JSONObject(jsonContent)
        val animations = root.optJSONArray("animations") ?: return emptyList()
        val names = mutableListOf<String>()

        for (i in 0 until animations.length()) {
            val anim = animations.optJSONObject(i)
            val rawName = anim?.optString("name", "")?.trim().orEmpty()
            val resolvedName = if (rawName.isNotEmpty()) rawName else "animation_$i"
            names.add(resolvedName)
        }

        // Duplicates are dropped, so ["Walk", "", "Walk"] gives ["Walk", "animation_1"].
        return names.distinct()
    }

    /**
     * Little-endian, so bytes 01 00 00 00 give 1; a top byte of 0x80 or more makes the result
     * negative.
     */
    private fun readUInt32LE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                ((data[offset + 2].toInt() and 0xFF) shl 16) or
                ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * A non-ZIP file is its own model and its only cleanup target.
     */
    private fun resolveDownloadedAssetFile(downloadedFile: File, assetId: String): ResolvedDownloadedAsset {
        val isZip = downloadedFile.extension.lowercase() == "zip"
        if (!isZip) {
            return ResolvedDownloadedAsset(
                modelFile = downloadedFile,
                cleanupTargets = listOf(downloadedFile)
            )
        }

        logDebug("[ZIP] Extracting archive ${downloadedFile.absolutePath}")

        // Clearing the folder first keeps stale files from an earlier load under the same ID from
        // being picked as the model.
        val extractionDir = File(cacheDirectory, "${assetId}_unzipped")
        if (extractionDir.exists()) {
            deleteRecursivelyQuietly(extractionDir)
        }
        extractionDir.mkdirs()

        unzipArchive(downloadedFile, extractionDir)

        val modelFile = findPrimaryModelFile(extractionDir)
            ?: throw IllegalArgumentException("No .glb or .gltf model file found in ZIP archive")

        logDebug("[ZIP] Selected model file ${modelFile.absolutePath} from extracted archive")

        return ResolvedDownloadedAsset(
            modelFile = modelFile,
            cleanupTargets = listOf(downloadedFile, extractionDir)
        )
    }

    private fun unzipArchive(zipFile: File, destinationDir: File) {
        // Canonical paths resolve ".." segments and symlinks before the comparison below.
        val destinationCanonicalPath = destinationDir.canonicalFile

        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zipInputStream ->
            val buffer = ByteArray(8192)
            var entry = zipInputStream.nextEntry

            while (entry != null) {
                // An entry named "../x.glb" resolves outside the folder and the throw below stops
                // the extraction.
                val outputFile = File(destinationDir, entry.name)
                val canonicalOutputFile = outputFile.canonicalFile

                // Block ZIP path traversal (e.g. ../../)
                if (!canonicalOutputFile.path.startsWith(destinationCanonicalPath.path + File.separator) &&
                    canonicalOutputFile.path != destinationCanonicalPath.path) {
                    throw IllegalArgumentException("ZIP entry path traversal detected: ${entry.name}")
                }

                // The separator in the prefix test keeps a sibling such as "dest2" from passing as
                // "dest"; directory entries only create folders.
                if (entry.isDirectory) {
                    canonicalOutputFile.mkdirs()
                } else {
                    canonicalOutputFile.parentFile?.mkdirs()
                    FileOutputStream(canonicalOutputFile).use { output ->
                        var bytesRead = zipInputStream.read(buffer)
                        while (bytesRead != -1) {
                            output.write(buffer, 0, bytesRead)
                            bytesRead = zipInputStream.read(buffer)
                        }
                    }
                }

                // Entries are processed strictly in archive order, and each one is closed before
                // the next is read.
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
        }
    }

    /**
     * Candidates are in walkTopDown order. With [a.gltf, b.glb, scene.gltf] the result is
     * scene.gltf, and with [a.gltf, b.glb] it is b.glb.
     */
    private fun findPrimaryModelFile(rootDir: File): File? {
        val modelFiles = rootDir.walkTopDown()
            .filter { it.isFile }
            .filter {
                val ext = it.extension.lowercase()
                ext == "glb" || ext == "gltf"
            }
            .toList()

        if (modelFiles.isEmpty()) {
            logWarn("[ZIP] No GLB/GLTF files found in extracted archive dir=${rootDir.absolutePath}")
            return null
        }

        // Prefer common primary filename first, then any GLB, then first discovered file.
        return modelFiles.firstOrNull { it.name.equals("scene.gltf", ignoreCase = true) }
            ?: modelFiles.firstOrNull { it.extension.equals("glb", ignoreCase = true) }
            ?: modelFiles.first()
    }

    /**
     * A missing path is skipped silently; a failed delete is only logged, never thrown.
     */
    private fun deleteRecursivelyQuietly(file: File) {
        if (!file.exists()) return
        val deleted = try {
            file.deleteRecursively()
        } catch (_: Exception) {
            false
        }
        if (!deleted) {
            logWarn("[CACHE] Failed to delete cache path ${file.absolutePath}")
        }
    }
}
