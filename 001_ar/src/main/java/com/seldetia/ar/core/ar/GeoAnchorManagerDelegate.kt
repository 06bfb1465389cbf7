/*
 * Callbacks for a GeoAnchorManager about a PIKDAnchor: resolve success or failure, removal, and
 * entering or leaving range. Each callback also receives the reporting manager.
 */
package com.seldetia.ar.core.ar

import com.seldetia.ar.models.PIKDAnchor

/**
 * Delegate for GeoAnchorManager events
 */
internal interface GeoAnchorManagerDelegate {

    fun geoAnchorManagerDidResolveAnchor(manager: GeoAnchorManager, anchor: PIKDAnchor)

    fun geoAnchorManagerDidFailToResolveAnchor(manager: GeoAnchorManager, anchor: PIKDAnchor)

    fun geoAnchorManagerDidRemoveAnchor(manager: GeoAnchorManager, anchor: PIKDAnchor)

    fun geoAnchorManagerDidEnterRange(manager: GeoAnchorManager, anchor: PIKDAnchor)

    fun geoAnchorManagerDidExitRange(manager: GeoAnchorManager, anchor: PIKDAnchor)
}
