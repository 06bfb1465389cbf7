/*
 * Wraps a rotation quaternion held in a mutable float array; the overrides replace data-class
 * defaults, which would compare and hash arrays by reference.
 */
package com.seldetia.ar.ui

internal data class RotationData(
    val quaternion: FloatArray,
) {
    // Arrays are compared and printed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance is never equal to this
        // one.
        if (javaClass != other?.javaClass) return false
        other as RotationData
        return quaternion.contentEquals(other.quaternion)
    }

    /**
     * Content-based hash keeps hashCode consistent with equals for use in sets and maps.
     */
    override fun hashCode(): Int = quaternion.contentHashCode()

    override fun toString(): String = "RotationData(quaternion=${quaternion.contentToString()})"
}
