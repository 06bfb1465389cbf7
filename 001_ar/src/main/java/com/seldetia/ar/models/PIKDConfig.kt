/*
 * Holds the settings for an AR session as one immutable, serializable value. Only userId,
 * apiBaseURL and authToken lack defaults, so callers supply those three and set only the options
 * they change. isValid checks just those three strings and leaves the numeric limits and nested
 * configs unchecked.
 */
package com.seldetia.ar.models

import java.net.URL
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, every property type here, such as Theme and the nested config
 * classes, must also be serializable for this class to compile.
 */
@Serializable
data class PIKDConfig(
    val userId: String,
    val apiBaseURL: String,
    val authToken: String,
    val campaignId: String? = null,
    val language: String = "en",
    val enablePhysics: Boolean = true,
    val enableObjectDetection: Boolean = true,
    val gestureModels: List<GestureType> = listOf(
        GestureType.TAP,
        GestureType.PINCH,
        GestureType.DRAG
    ),
    val arRoomTemplateId: String? = null,
    val theme: Theme = Theme.LIGHT,
    val enableAutoScaling: Boolean = true,
    val assetTargetScale: Float = 1.0f,
    val enableSceneDepth: Boolean = true,
    val enableMeshReconstruction: Boolean = true,
    val maxAssetFileSize: Long = 50 * 1024 * 1024, // 50MB
    val maxCacheSize: Long = 500 * 1024 * 1024, // 500MB
    val enableNavigation: Boolean = false,
    val navigationArrivalRadius: Double = 10.0,
    val fallbackToMapNavigation: Boolean = false,
    val navigationRerouteThreshold: Double = 50.0,
    val minGeoTrackingAccuracy: Double = 10.0,
    val enableCoachingOverlay: Boolean = true,
    val coachingActivatesAutomatically: Boolean = true,
    val showGeoTrackingCoaching: Boolean = true,
    val coachingOverlayPrompts: CoachingOverlayPrompts = CoachingOverlayPrompts(),
    val trackingDiagnostics: TrackingDiagnosticsConfig = TrackingDiagnosticsConfig(),
    val androidPlacement: AndroidPlacementConfig = AndroidPlacementConfig(),
    val surfaceDetection: SurfaceDetectionConfig = SurfaceDetectionConfig(),
    val lighting: LightingConfig = LightingConfig(),
    val enableWorldPoseBillboard: Boolean = true,
    val enableWorldPoseScreenScale: Boolean = true,
    val enableWorldTextPrimitive: Boolean = true,
    val enableAnchorFollowRefinement: Boolean = true,
    val mockGPS: Boolean = false,
    val debugMode: Boolean = false,
    val forceARRoom: String? = null,
    val gestureDetection: GestureDetectionConfig = GestureDetectionConfig()
) {
    // Returns false for a blank required field or for a base URL that java.net.URL cannot parse;
    // no network request is made.
    fun isValid(): Boolean {
        // isBlank also rejects whitespace-only strings, not only empty ones.
        if (userId.isBlank() || apiBaseURL.isBlank() || authToken.isBlank()) return false
        return try {
            // The URL object is discarded because building it only tests parsing; a value with no
            // scheme, such as a bare host name, throws MalformedURLException.
            URL(apiBaseURL)
            true
        } catch (e: Exception) {
            // Any parsing exception becomes false instead of reaching the caller.
            false
        }
    }
}
