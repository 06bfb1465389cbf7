/*
 * Serializable snapshot of device load; every field has a default, so absent keys still decode.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class GestureDeviceState(
    val thermalState: String = "unknown",
    val frameSkip: Int = 0,
    val inferenceFps: Double = 0.0
)
