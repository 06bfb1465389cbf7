/*
 * Per-axis scale, each axis defaulting to 1f; maxComponent returns the largest axis value.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class AssetScale(
    val x: Float = 1f,
    val y: Float = 1f,
    val z: Float = 1f
) {
    fun maxComponent(): Float = maxOf(x, maxOf(y, z))
}
