/*
 * Lists the states an anchor's content can be in, serialized with kotlinx.serialization.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AnchorContentState {
    /**
     * Each constant is written and read under its lowercase SerialName.
     */
    @SerialName("none")
    NONE,

    @SerialName("pending")
    PENDING,

    @SerialName("ready")
    READY,

    @SerialName("failed")
    FAILED,

    @SerialName("removed")
    REMOVED
}
