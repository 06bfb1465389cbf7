/*
 * Bundles styling values for a world-space text panel, with sizes in meters, colors as hex
 * strings, and centered bold text by default.
 */
package com.seldetia.ar.models

/** Visual styling for a text/billboard spec. */
data class WorldTextStyle(
    val fontSizeMeters: Float = 0.35f,
    val textColorHex: String = "#FFFFFF",
    val backgroundColorHex: String = "#1F2937CC",
    val cornerRadiusMeters: Float = 0.08f,
    val paddingMeters: Float = 0.05f,
    val maxWidthMeters: Float = 4f,
    val alignment: TextAlignment = TextAlignment.CENTER,
    val bold: Boolean = true
) {
    companion object {
        /**
         * Shared instance carrying every constructor default.
         */
        val DEFAULT = WorldTextStyle()
    }
}
