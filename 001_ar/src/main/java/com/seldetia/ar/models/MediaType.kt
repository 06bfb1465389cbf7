/*
 * Serializable media kind, encoded on the wire as "photo" or "video".
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaType {
    @SerialName("photo") PHOTO,
    @SerialName("video") VIDEO
}
