/*
 * Defines a sealed exception hierarchy in which each case is a singleton object that carries a
 * fixed numeric code and a user-facing message, with the thousands digit of the code grouping
 * errors by area. Callers throw or return these objects and can match on the object itself or on
 * its code. toMap and toString turn an error into plain data or text. Because each case is a
 * single shared instance, its recorded stack trace comes from when that object was first
 * initialized, not from where it is later thrown.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/**
 * Declarative taxonomy of errors emitted by PIKD AR SDK.
 */
@Serializable
sealed class PIKDError(
    val code: Int,
    override val message: String
) : Exception(message) {

    /**
     * Computed on each read from message, so the two always hold the same text and no extra field
     * is stored.
     */
    val errorDescription: String
        get() = message

    // Configuration (1xxx)
    object InvalidConfiguration : PIKDError(1001, "SDK configuration is invalid. Please check required fields.")
    object InvalidState : PIKDError(1002, "SDK is in an invalid state for this operation.")
    object MissingPermissions : PIKDError(1003, "Required permissions are missing.")

    // Location (2xxx)
    object LocationPermissionDenied : PIKDError(2001, "Location permission was denied. Please enable in Settings.")
    object LocationUnavailable : PIKDError(2002, "Location services are unavailable.")
    object GpsAccuracyLow : PIKDError(2003, "GPS accuracy is too low for AR anchoring.")

    // AR / Geotracking (3xxx)
    object ArNotSupported : PIKDError(3001, "AR is not supported on this device.")
    /**
     * Its code sits in the 3xxx group, separate from GeoTrackingUnavailable (9002) below, so
     * code-based handling has to choose between the two.
     */
    object GeoTrackingNotAvailable : PIKDError(
        3002,
        "Geotracking isn’t available in this region. VPS only localizes outdoors in supported cities, so navigation will stay in map mode until you’re within coverage with a clear GPS signal."
    )
    object ArSessionFailed : PIKDError(3003, "AR session failed to start.")
    object TrackingLost : PIKDError(3004, "AR tracking was lost. Please move device slowly.")
    object PlaneDetectionUnavailable : PIKDError(3005, "Plane detection data is unavailable. Try recalibrating the AR session.")
    object PlaneNotFound : PIKDError(3006, "No suitable surface detected. Try pointing the device at a flat area.")

    // Anchors (5xxx)
    object AnchorCreateFailed : PIKDError(5001, "Failed to create AR anchor.")
    object AnchorResolveFailed : PIKDError(5002, "Failed to resolve AR anchor.")
    object AnchorNotFound : PIKDError(5003, "AR anchor not found.")

    // Assets (4xxx)
    object AssetLoadFailed : PIKDError(4001, "Failed to load asset.")
    object AssetNotFound : PIKDError(4002, "Asset not found.")
    object InvalidAssetFormat : PIKDError(4003, "Asset format is invalid or unsupported.")
    object AssetDownloadFailed : PIKDError(4004, "Failed to download asset from server.")
    object InvalidAssetURL : PIKDError(4005, "Asset URL is invalid or uses unsupported scheme.")
    object AssetCacheFull : PIKDError(4006, "Asset cache is full. Please clear cache and try again.")
    object AssetTooLarge : PIKDError(4007, "Asset file size exceeds maximum allowed size.")
    object AssetNotReady : PIKDError(4008, "Asset is not loaded yet. Please load the asset before placing it.")
    object AnimationNotFound : PIKDError(4009, "Requested animation was not found on this asset.")
    /**
     * Like every object here, the message is fixed when the object is created and cannot carry
     * details about a particular failure.
     */
    object AnimationControlNotSupported : PIKDError(
        4010,
        "Requested animation control is not supported on this Android renderer version (pause/resume unavailable in current SceneView path)."
    )

    // Network (6xxx)
    object NetworkError : PIKDError(6001, "Network error occurred.")
    object ApiError : PIKDError(6002, "API request failed.")
    object AuthenticationFailed : PIKDError(6003, "Authentication failed. Please check credentials.")

    // Gestures (7xxx)
    object GestureNotRecognized : PIKDError(7001, "Gesture was not recognized.")
    object GestureModelLoadFailed : PIKDError(7002, "Failed to load gesture detection model.")

    // Mini-games (8xxx)
    object GameLoadFailed : PIKDError(8001, "Failed to load mini-game.")
    object GameNotFound : PIKDError(8002, "Mini-game not found.")
    object GameInvalidConfiguration : PIKDError(8003, "Mini-game configuration is invalid.")

    // Navigation (9xxx)
    object NavigationNotAvailable : PIKDError(9001, "Navigation is not available on this device or in this location.")
    object InvalidRoute : PIKDError(9003, "Navigation route is invalid or malformed.")
    object NavigationAlreadyActive : PIKDError(9005, "Navigation is already active. Stop current navigation first.")
    object NavigationNotActive : PIKDError(9006, "No active navigation session.")
    object InvalidWaypoint : PIKDError(9007, "Waypoint data is invalid or incomplete.")
    object RouteNotFound : PIKDError(9008, "Navigation route not found.")
    object InsufficientWaypoints : PIKDError(9009, "Route must contain at least 2 waypoints.")
    object NavigationInitializationFailed : PIKDError(9010, "Failed to initialize navigation system.")
    /**
     * Listed after 9010 but coded 9004. The codes in this hierarchy are unique but not in source
     * order, so no code should be inferred from an object's position.
     */
    object WaypointCreationFailed : PIKDError(9004, "Failed to create waypoint anchor.")
    /**
     * This is a separate object from GeoTrackingNotAvailable, so a `when` over the sealed class
     * needs a branch for each.
     */
    object GeoTrackingUnavailable : PIKDError(9002, "Geotracking is unavailable. Requires compatible device and location.")

    /**
     * Produces a plain map with keys code, message and type. For example, TrackingLost.toMap()
     * gives code 3004, its message, and type "TrackingLost". If simpleName is null, type becomes
     * an empty string.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "code" to code,
        "message" to message,
        "type" to (this::class.simpleName ?: "")
    )

    /**
     * Leaves out the object's name, so TrackingLost prints as PIKDError(code=3004, message='AR
     * tracking was lost. Please move device slowly.'). Use toMap when the name is needed.
     */
    override fun toString(): String = "PIKDError(code=$code, message='$message')"
}
