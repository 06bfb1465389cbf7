/*
 * Serializable optional media attributes; each field defaults to null, so any may be omitted.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaMetadata(
    val anchorId: String? = null,
    val assetId: String? = null,
    val watermark: String? = null,
    val location: LocationData? = null
)
