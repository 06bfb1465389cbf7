/*
 * Streams a bundled app asset into the target file and returns the number of bytes copied.
 */
package com.seldetia.ar

import java.io.File

internal suspend fun copyAssetToFile(assetName: String, targetFile: File): Long =
    PIKDARSDK.appContext.assets.open(assetName).use { input ->
        targetFile.outputStream().use { output -> input.copyTo(output) }
    }
