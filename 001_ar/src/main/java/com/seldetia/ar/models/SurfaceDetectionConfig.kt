package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/** Whether the SDK reports surface detection to its delegate. */
@Serializable
data class SurfaceDetectionConfig(
    val enabled: Boolean = true
)
