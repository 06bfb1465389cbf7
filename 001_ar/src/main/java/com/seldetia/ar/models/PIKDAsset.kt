package com.seldetia.ar.models

import android.net.Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Represents a 3D asset with its metadata and loading state
 */
@Serializable
data class PIKDAsset(
    val id: String,
    val name: String,
    val type: AssetType,
    @Serializable(with = UriSerializer::class)
    val url: Uri,
    @Serializable(with = UriSerializer::class)
    var localUrl: Uri? = null,
    val metadata: AssetMetadata,
    @SerialName("animations")
    val animationDefinitions: List<String> = emptyList()
) {
    /**
     * True once the asset has a local copy
     */
    val isLoaded: Boolean
        get() = localUrl != null

    /**
     * Clear the loaded asset cache
     */
    fun clearCache() {
        // Clearing localUrl makes isLoaded false again.
        localUrl = null
        // The override is dropped along with the local copy, so a reload starts at the default
        // scale.
        scaleOverride = null
    }

    /**
     * Check if asset has a specific animation
     * @param name Animation name to check
     * @return True if animation exists
     */
    fun hasAnimation(name: String): Boolean {
        // Matching is exact and case-sensitive.
        return animationDefinitions.contains(name)
    }

    /**
     * Get list of available animations
     * @return List of animation names
     */
    fun listAnimations(): List<String> {
        // Returns the backing list itself, not a copy.
        return animationDefinitions
    }

    /**
     * Kept out of serialization, so a decoded asset always starts with no scale override; it is
     * also excluded from equals, hashCode and copy because it is declared outside the constructor.
     */
    @Transient
    var scaleOverride: Float? = null
}
