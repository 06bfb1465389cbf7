/*
 * Holds serializable scene-lighting settings and builds a preset for each LightingMode. Studio
 * uses the constructor defaults. Real world turns the light off at zero lux with no shadows.
 * Directional keeps the other defaults but uses the higher legacy intensity.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/**
 * Lighting configuration for the scene.
 */
@Serializable
data class LightingConfig(
    val mode: LightingMode = LightingMode.STUDIO,
    val iblIntensity: Float = 0.5f,
    val enabled: Boolean = true,
    val intensityLux: Float = STUDIO_KEY_INTENSITY_LUX,
    val direction: FloatArray = floatArrayOf(0f, -1f, -0.2f),
    val color: Int = 0xFFFFFFFF.toInt(),
    val castShadows: Boolean = true
) {
    companion object {
        const val STUDIO_KEY_INTENSITY_LUX = 18_000f
        const val STUDIO_IBL_INTENSITY_LUX = 30_000f
        const val STUDIO_DEFAULT_IBL_MULTIPLIER = 0.5f
        const val LEGACY_DIRECTIONAL_INTENSITY_LUX = 35_000f

        /**
         * The when covers every LightingMode, so adding a mode fails to compile until it has a
         * preset here.
         */
        fun forMode(mode: LightingMode): LightingConfig = when (mode) {
            LightingMode.STUDIO -> LightingConfig(
                mode = LightingMode.STUDIO
            )
            // Both enabled and intensity are cleared, so the light stays dark even if only one
            // flag is checked.
            LightingMode.REAL_WORLD -> LightingConfig(
                mode = LightingMode.REAL_WORLD,
                enabled = false,
                intensityLux = 0f,
                castShadows = false
            )
            LightingMode.DIRECTIONAL -> LightingConfig(
                mode = LightingMode.DIRECTIONAL,
                intensityLux = LEGACY_DIRECTIONAL_INTENSITY_LUX
            )
        }
    }
}
