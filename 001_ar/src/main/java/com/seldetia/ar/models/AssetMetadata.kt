/*
 * Holds serializable per-asset settings, each with a default so omitted fields fall back to it;
 * scaleToUnits turns the scale into one float.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/**
 * Asset metadata for additional configuration
 */
@Serializable
data class AssetMetadata(
    val scale: AssetScale = AssetScale(),
    val autoAnimate: Boolean = false,
    val hasCollision: Boolean = true,
    val interactionType: GestureType = GestureType.TAP,
    val physicsType: PhysicsType = PhysicsType.STATIC,
    val isCollectible: Boolean = false,
    val fileSize: Long = 0,
    val version: String = "1.0",
    val properties: Map<String, String> = emptyMap()
) {
    /**
     * The result comes only from scale.maxComponent(); no other field affects it.
     */
    fun scaleToUnits(): Float {
        return scale.maxComponent()
    }
}
