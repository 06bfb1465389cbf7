/*
 * Serializable rule pairing a required gesture with a reward, plus optional cooldown and
 * interaction cap.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class InteractionRule(
    val requiredGesture: GestureType,
    val reward: Reward,
    val cooldownSeconds: Int = 0,
    val maxInteractions: Int? = null
)
