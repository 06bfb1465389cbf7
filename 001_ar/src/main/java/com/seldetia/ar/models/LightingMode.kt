/*
 * Lists the three lighting modes, each with one string used by both serialization and parsing.
 */
package com.seldetia.ar.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LightingMode(val wireValue: String) {
    @SerialName("studio") STUDIO("studio"),
    @SerialName("realWorld") REAL_WORLD("realWorld"),
    @SerialName("directional") DIRECTIONAL("directional");

    companion object {
        /**
         * Case-sensitive exact match; unknown strings and null return null.
         */
        fun fromWireValue(value: String?): LightingMode? =
            entries.firstOrNull { it.wireValue == value }
    }
}
