/*
 * Serializable waypoint states, written as lowercase names such as "pending" while code uses the
 * uppercase constants.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WaypointState {
    @SerialName("pending") PENDING,
    @SerialName("active") ACTIVE,
    @SerialName("reached") REACHED,
    @SerialName("passed") PASSED
}
