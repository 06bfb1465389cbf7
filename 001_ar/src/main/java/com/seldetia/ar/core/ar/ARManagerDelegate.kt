/*
 * ARManager sends every one of these callbacks: session start, pause and stop notices, per-frame
 * tracking and geo status changes, anchor add or update, and the result of enabling geospatial
 * mode.
 */
package com.seldetia.ar.core.ar

import com.google.ar.core.Anchor
import com.google.ar.core.TrackingState
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.PIKDError

/**
 * Delegate for AR session events
 */
internal interface ARManagerDelegate {
    
    fun arManagerDidStartSession()
    
    fun arManagerDidPauseSession()
    
    fun arManagerDidStopSession()
    
    fun arManagerDidFail(error: PIKDError)
    
    fun arManagerDidUpdateTrackingState(state: TrackingState)
    
    fun arManagerDidAddAnchor(anchor: Anchor)
    
    fun arManagerDidUpdateAnchor(anchor: Anchor)

    fun arManagerDidUpdateGeoTrackingStatus(status: GeoTrackingStatusData)
    
    fun arManagerDidEnableGeospatial()
}
