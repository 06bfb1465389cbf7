/*
 * Gesture running modes, serialized by kotlinx.serialization under their SerialName strings, not
 * constant names.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GestureRunningMode {
    @SerialName("image")
    IMAGE,

    @SerialName("video")
    VIDEO,

    @SerialName("liveStream")
    LIVE_STREAM
}
