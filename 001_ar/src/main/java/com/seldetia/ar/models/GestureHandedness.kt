/*
 * Serializable hand side of a gesture, encoded as lowercase strings, with UNKNOWN as its own
 * value.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GestureHandedness {
    @SerialName("left")
    LEFT,

    @SerialName("right")
    RIGHT,

    @SerialName("unknown")
    UNKNOWN;

    fun serializedName(): String = when (this) {
        LEFT -> "left"
        RIGHT -> "right"
        UNKNOWN -> "unknown"
    }
}
