/*
 * Pairs an origin and a direction vector into a serializable ray; direction is not normalized
 * here.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class GestureRay(
    val origin: GestureVector3,
    val direction: GestureVector3
)
