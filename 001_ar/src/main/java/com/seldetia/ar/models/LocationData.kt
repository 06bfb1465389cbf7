/*
 * Serializable pair of latitude and longitude, each a Double.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class LocationData(
    val latitude:  Double,
    val longitude: Double
)
