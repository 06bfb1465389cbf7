/*
 * Serializable anchor metadata where every field defaults to null or empty, so encoded input may
 * omit any of them.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
data class AnchorMetadata(
    val campaignId: String? = null,
    val brandId: String? = null,
    val tags: List<String> = emptyList(),
    val properties: Map<String, String> = emptyMap()
)
