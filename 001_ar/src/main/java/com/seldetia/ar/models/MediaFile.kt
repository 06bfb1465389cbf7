/*
 * Describes one serializable media item: its type, Uri, timestamp, and optional duration, size and
 * metadata.
 */
package com.seldetia.ar.models

import android.net.Uri
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * Uri and Date go through the named custom serializers; timestamp defaults to construction time.
 */
@Serializable
data class MediaFile(
    val type:     MediaType,
    @Serializable(with = UriSerializer::class)
    val url:      Uri,
    @Serializable(with = DateSerializer::class)
    val timestamp: Date     = Date(),
    val duration: Double?   = null,
    val fileSize: Long?     = null,
    val metadata: MediaMetadata? = null
)
