/*
 * Carries a serializable three-dimensional point as x, y and z doubles, with no range checks.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class GesturePoint3D(
    val x: Double,
    val y: Double,
    val z: Double
)
