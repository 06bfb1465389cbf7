/*
 * Serializable lifecycle phase of a gesture, encoded through @SerialName as lowercase strings.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GestureEventState {
    @SerialName("began")
    BEGAN,

    @SerialName("updated")
    UPDATED,

    @SerialName("ended")
    ENDED;

    fun serializedName(): String = when (this) {
        BEGAN -> "began"
        UPDATED -> "updated"
        ENDED -> "ended"
    }
}
