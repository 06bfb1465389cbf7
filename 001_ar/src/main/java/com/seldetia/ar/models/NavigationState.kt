/*
 * Serializable navigation lifecycle states; each is encoded by its lowercase @SerialName, such as
 * "navigating" for NAVIGATING.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NavigationState {
    @SerialName("idle") IDLE,
    @SerialName("preparing") PREPARING,
    @SerialName("navigating") NAVIGATING,
    @SerialName("paused") PAUSED,
    @SerialName("completed") COMPLETED,
    @SerialName("failed") FAILED
}
