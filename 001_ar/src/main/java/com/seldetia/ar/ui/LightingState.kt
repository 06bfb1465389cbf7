/*
 * Logs which lighting mode is actually in effect: a studio request without a loaded environment
 * falls back to directional, the same rule SceneContent uses for its light, and the IBL lux is
 * derived as in createStudioEnvironment.
 */
package com.seldetia.ar.ui

import android.util.Log
import com.seldetia.ar.models.LightingConfig
import com.seldetia.ar.models.LightingMode
import io.github.sceneview.environment.Environment

suspend fun logLightingState(
    lightingConfig: LightingConfig,
    studioEnvironment: Environment?
) {
    val fallbackMode = if (lightingConfig.mode == LightingMode.STUDIO && studioEnvironment == null) {
        LightingMode.DIRECTIONAL
    } else {
        null
    }

    // The multiplier is floored at 0.01, so an iblIntensity of 0 or below still logs 1% of
    // STUDIO_IBL_INTENSITY_LUX rather than zero.
    val effectiveIblLux = LightingConfig.STUDIO_IBL_INTENSITY_LUX * lightingConfig.iblIntensity.coerceAtLeast(0.01f)
    val activeLightingMode = fallbackMode ?: lightingConfig.mode

    Log.d(
        "SceneViewRenderer",
        "[Lighting] requestedMode=${lightingConfig.mode.wireValue} " +
            "activeMode=${activeLightingMode.wireValue} " +
            "iblLoaded=${studioEnvironment != null} " +
            "fallbackMode=${fallbackMode?.wireValue ?: "none"} " +
            "lightEstimation=${lightingConfig.mode == LightingMode.REAL_WORLD} " +
            "iblIntensity=${lightingConfig.iblIntensity} " +
            "iblLux=$effectiveIblLux " +
            "keyLux=${lightingConfig.intensityLux}"
    )
}
