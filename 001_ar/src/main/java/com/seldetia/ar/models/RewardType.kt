package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Types of rewards that can be earned.
 */
@Serializable
enum class RewardType {
    /**
     * Serialized names are the lowercase strings; renaming a constant keeps them, changing one
     * breaks stored data.
     */
    @SerialName("points") POINTS,
    @SerialName("badge") BADGE,
    @SerialName("asset") ASSET,
    @SerialName("unlock") UNLOCK,
    @SerialName("multiplier") MULTIPLIER
}
