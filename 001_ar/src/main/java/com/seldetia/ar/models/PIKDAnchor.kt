package com.seldetia.ar.models

import android.location.Location
import com.google.ar.core.Anchor
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// ==========================================================================
// MARK: - Core Model: PIKDAnchor
// ==========================================================================
@Serializable
class PIKDAnchor(
    val id: String,
    val name: String,
    val coordinate: Coordinate,
    /** Absolute altitude of the anchor. */
    val altitude: Double,
    /** References the 3D model/texture asset. */
    val assetId: String,
    /** Trigger zone radius in meters (trigger distance = radius). */
    val proximityRadius: Double = 50.0,
    /** Action or rule that should occur on trigger. */
    val interactionRules: InteractionRule? = null,
    val visibilityConditions: VisibilityConditions? = null,
    val metadata: AnchorMetadata = AnchorMetadata(),
    var contentState: AnchorContentState = AnchorContentState.NONE,
) {
    /** Runtime ARCore anchor handle – never serialised. */
    @Transient internal var arAnchor: Anchor? = null

    /** Current lifecycle state of this anchor. */
    var state: AnchorState = AnchorState.UNRESOLVED
        /**
         * Only code in this module may change the state, so callers elsewhere read the lifecycle
         * but never move it themselves.
         */
        internal set

    /** Alias for the trigger distance. */
    val triggerDistance: Double get() = proximityRadius

    // -----------------------------------------------------------------------
    // Distance to a Location
    // -----------------------------------------------------------------------

    /**
     * Distance in meters from a device [Location] to this anchor's
     * GPS position.
     */
    fun distanceFrom(location: Location): Double {
        // The array is the output slot for distanceBetween, which reports meters as a Float; the
        // value is widened to Double on return.
        val results = FloatArray(1)
        Location.distanceBetween(
            location.latitude,
            location.longitude,
            coordinate.latitude,
            coordinate.longitude,
            results,
        )
        // Location.distanceBetween writes the initial distance into results[0]; only that element
        // is read, so a one-element array is enough.
        return results[0].toDouble()
    }

    /** True when a device [Location] falls inside the trigger zone. */
    fun isInRange(location: Location): Boolean = distanceFrom(location) <= proximityRadius

    // -----------------------------------------------------------------------
    // Convenience pass-throughs to the underlying ARCore anchor
    // -----------------------------------------------------------------------

    fun resolvedArPose(): Pose? = arAnchor?.pose
    /**
     * Both pass-throughs return null until an ARCore anchor is attached, and again after a
     * deserialised copy is made, because arAnchor is transient.
     */
    fun resolvedArTrackingState(): TrackingState? = arAnchor?.trackingState
}
