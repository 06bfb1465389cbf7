/*
 * Records one cached download; lastAccessDate is mutable, and cleanupTargets defaults to a list
 * holding only localFile.
 */
package com.seldetia.ar.services

import android.net.Uri
import java.io.File
import java.util.Date

internal data class AssetCacheMetadata(
    val url: Uri,
    val localFile: File,
    val fileSize: Long,
    val downloadDate: Date,
    var lastAccessDate: Date,
    val cleanupTargets: List<File> = listOf(localFile)
)
