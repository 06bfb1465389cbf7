/*
 * Carries a serializable two-dimensional point as x and y doubles, with no range checks.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class GesturePoint2D(
    val x: Double,
    val y: Double
)
