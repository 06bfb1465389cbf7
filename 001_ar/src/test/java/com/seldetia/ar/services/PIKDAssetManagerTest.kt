/*
 * Tests PIKDAssetManager loading from a MockWebServer, from a zip archive and from local file
 * URIs, along with the errors it returns. glbWithAnimations builds a binary glTF whose only chunk
 * is JSON listing animation names, so animation reading can be checked without real model data.
 * load waits up to ten seconds on a latch for the callback and returns its Result.
 */
package com.seldetia.ar.services

import android.net.Uri
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A binary glTF holding only a JSON chunk with the given animation names. */
fun glbWithAnimations(vararg names: String): ByteArray {
    // Each name becomes an animation object holding only that name; with no names the array is
    // empty.
    var json = """{"asset":{"version":"2.0"},"animations":[${names.joinToString(",") { """{"name":"$it"}""" }}]}"""
    // Binary glTF chunk lengths must be multiples of 4, and spaces pad a JSON chunk; for example,
    // a 61-character JSON gets 3 spaces and becomes 64.
    while (json.length % 4 != 0) json += " "
    // A 12-byte header (magic, version 2, total length) is followed by an 8-byte chunk header
    // (JSON length, chunk type) and then the JSON, so a 64-byte JSON makes an 84-byte file.
    return ByteBuffer.allocate(20 + json.length).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x46546C67).putInt(2).putInt(20 + json.length)
        .putInt(json.length).putInt(0x4E4F534A).put(json.toByteArray()).array()
}

@RunWith(RobolectricTestRunner::class)
class PIKDAssetManagerTest {
    private val server = MockWebServer()
    private val manager = PIKDAssetManager(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.shutdown()

    private fun load(url: String): Result<PIKDAsset> {
        val latch = CountDownLatch(1)
        var result: Result<PIKDAsset>? = null
        // The callback may run on another thread, so the result is handed back through the latch
        // and checked for arrival before use.
        manager.loadAsset(Uri.parse(url), "asset") { result = it; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun downloadsGlbAndReadsItsAnimations() {
        server.enqueue(MockResponse().setBody(Buffer().write(glbWithAnimations("Walk", "Run"))))
        // The path ends in .glb, a format the manager accepts, unlike .obj below.
        val asset = load(server.url("/models/robot.glb").toString()).getOrThrow()
        assertEquals(listOf("Walk", "Run"), asset.animationDefinitions)
        // The downloaded file stays on disk, and the asset is the only one the manager lists.
        assertTrue(File(asset.localUrl!!.path!!).exists())
        assertEquals(listOf(asset), manager.getAllAssets())
    }

    @Test
    fun unpacksZipAndClearCacheDeletesTheFiles() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("textures/readme.txt")); z.write("x".toByteArray()); z.closeEntry()
                // The second animation has no name, so the manager names it by its index:
                // animation_1.
                z.putNextEntry(ZipEntry("scene.gltf")); z.write("""{"animations":[{"name":"Idle"},{}]}""".toByteArray()); z.closeEntry()
            }
        }.toByteArray()
        server.enqueue(MockResponse().setBody(Buffer().write(zip)))
        // The .zip download is unpacked, and the glTF file inside becomes the model rather than
        // the text file.
        val asset = load(server.url("/pack.zip").toString()).getOrThrow()
        assertEquals(listOf("Idle", "animation_1"), asset.animationDefinitions)
        val model = File(asset.localUrl!!.path!!)
        assertEquals("scene.gltf", model.name)
        // clearCache deletes the unpacked files and empties the asset list.
        manager.clearCache()
        assertFalse(model.exists())
        assertTrue(manager.getAllAssets().isEmpty())
    }

    @Test
    fun loadsALocalFileUri() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "local.glb").apply { writeBytes(glbWithAnimations("Spin")) }
        assertEquals(listOf("Spin"), load(Uri.fromFile(file).toString()).getOrThrow().animationDefinitions)
        // A local file that does not exist fails with AssetDownloadFailed, the same error as a
        // failed network download.
        assertEquals(PIKDError.AssetDownloadFailed, load("file:///missing/nothing.glb").exceptionOrNull())
    }

    @Test
    fun rejectsBadUrlsAndFailedDownloads() {
        // An ftp URL is rejected as InvalidAssetURL, and an https URL ending in .obj as
        // InvalidAssetFormat.
        assertEquals(PIKDError.InvalidAssetURL, load("ftp://host/model.glb").exceptionOrNull())
        assertEquals(PIKDError.InvalidAssetFormat, load("https://host/model.obj").exceptionOrNull())
        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 response counts as a failed download.
        assertEquals(PIKDError.AssetDownloadFailed, load(server.url("/gone.glb").toString()).exceptionOrNull())
        // 200,000 bytes cut off partway through the body, so part of the file may already be
        // written when the connection drops.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(200_000))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        assertEquals(PIKDError.AssetDownloadFailed, load(server.url("/cut.glb").toString()).exceptionOrNull())
        // The cached file is named after the id "asset" that load passes, with the .glb extension
        // from the URL.
        assertFalse("the partial file is removed", File(RuntimeEnvironment.getApplication().cacheDir, "PIKDARKit/Assets/asset.glb").exists())
    }
}
