/*
 * Serializable x, y, z triple of doubles with data-class value equality.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class GestureVector3(
    val x: Double,
    val y: Double,
    val z: Double
)
