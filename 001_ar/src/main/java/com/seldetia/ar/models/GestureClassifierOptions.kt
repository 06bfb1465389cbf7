package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/** Classifier settings for the canned or custom gesture heads; a negative maxResults means unset. */
@Serializable
data class GestureClassifierOptions(
    val displayNamesLocale: String? = null,
    val maxResults: Int = -1,
    val scoreThreshold: Double? = null,
    val categoryAllowlist: List<String>? = null,
    val categoryDenylist: List<String>? = null
)
