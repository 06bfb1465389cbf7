/*
 * Serializable error record; code, message and millisecond timestamp are all required when
 * decoding.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class GestureErrorPayload(
    val code: String,
    val message: String,
    val timestampMs: Long
)
