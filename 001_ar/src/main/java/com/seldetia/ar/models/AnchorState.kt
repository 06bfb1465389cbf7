/*
 * Lists an anchor's resolution states, each serialized by kotlinx.serialization under its
 * lowercase SerialName.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AnchorState {
    @SerialName("unresolved")
    UNRESOLVED,

    @SerialName("resolving")
    RESOLVING,

    @SerialName("resolved")
    RESOLVED,

    @SerialName("failed")
    FAILED
}
