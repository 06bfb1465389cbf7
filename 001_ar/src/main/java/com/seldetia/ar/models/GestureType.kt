/*
 * Gesture kinds, each serialized under its camelCase SerialName instead of the constant name.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GestureType {
    /**
     * Editing a SerialName changes the wire string that existing serialized data must match.
     */
    @SerialName("tap")
    TAP,

    @SerialName("pinch")
    PINCH,

    @SerialName("drag")
    DRAG,

    @SerialName("handRaise")
    HAND_RAISE,

    @SerialName("kick")
    KICK,

    @SerialName("clap")
    CLAP,

    @SerialName("wave")
    WAVE,

    @SerialName("circleMotion")
    CIRCLE_MOTION,

    @SerialName("twoHandsRaised")
    TWO_HANDS_RAISED
}
