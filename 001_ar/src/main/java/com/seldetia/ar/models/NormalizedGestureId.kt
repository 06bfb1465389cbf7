/*
 * Serializable gesture ids with camel-case wire names, plus a lenient parser. serializedName
 * returns the same strings as the @SerialName annotations, so hand-built output matches the
 * serializer's. fromString lowercases its input, then maps several spellings to one constant.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NormalizedGestureId {
    @SerialName("wave") WAVE,
    @SerialName("raisedArm") RAISED_ARM,
    @SerialName("point") POINT,
    @SerialName("openPalm") OPEN_PALM,
    @SerialName("closedFist") CLOSED_FIST,
    @SerialName("thumbUp") THUMB_UP,
    @SerialName("thumbDown") THUMB_DOWN,
    @SerialName("victory") VICTORY,
    @SerialName("iLoveYou") I_LOVE_YOU,
    @SerialName("none") NONE;

    fun serializedName(): String =
        when (this) {
            WAVE -> "wave"
            RAISED_ARM -> "raisedArm"
            POINT -> "point"
            OPEN_PALM -> "openPalm"
            CLOSED_FIST -> "closedFist"
            THUMB_UP -> "thumbUp"
            THUMB_DOWN -> "thumbDown"
            VICTORY -> "victory"
            I_LOVE_YOU -> "iLoveYou"
            NONE -> "none"
        }

    companion object {
        // Returns null when `value` is null or unrecognized.
        fun fromString(value: String?): NormalizedGestureId? {
            // Lowercasing makes matching case-insensitive, so serializedName output "thumbUp"
            // becomes "thumbup" and maps back to THUMB_UP.
            val normalized = value?.lowercase() ?: return null
            return when (normalized) {
                "wave" -> WAVE
                "raised_arm", "raisedarm", "handraise" -> RAISED_ARM
                "point", "pointing", "pointing_up", "pointingup" -> POINT
                "open_palm", "openpalm", "open_hand", "openhand" -> OPEN_PALM
                "closed_fist", "closedfist", "fist" -> CLOSED_FIST
                "thumb_up", "thumbup" -> THUMB_UP
                "thumb_down", "thumbdown" -> THUMB_DOWN
                "victory", "peace" -> VICTORY
                "i_love_you", "iloveyou", "love" -> I_LOVE_YOU
                "none" -> NONE
                else -> null
            }
        }
    }
}
