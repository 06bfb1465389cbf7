/*
 * Gives an empty body for every ARManagerDelegate callback, so a subclass overrides only the
 * events it needs.
 */
package com.seldetia.ar.core.ar

import com.google.ar.core.Anchor
import com.google.ar.core.TrackingState
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.PIKDError

/**
 * Delegate adapter (optional implementation)
 */
internal open class ARManagerDelegateAdapter : ARManagerDelegate {
    override fun arManagerDidStartSession() {}
    override fun arManagerDidPauseSession() {}
    override fun arManagerDidStopSession() {}
    /**
     * Left as is, geospatial failures are ignored here, though enableGeospatialMode still reports
     * them through its completion.
     */
    override fun arManagerDidFail(error: PIKDError) {}
    override fun arManagerDidUpdateTrackingState(state: TrackingState) {}
    override fun arManagerDidAddAnchor(anchor: Anchor) {}
    override fun arManagerDidUpdateAnchor(anchor: Anchor) {}
    override fun arManagerDidUpdateGeoTrackingStatus(status: GeoTrackingStatusData) {}
    override fun arManagerDidEnableGeospatial() {}
}
