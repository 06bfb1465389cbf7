/*
 * An open class with empty bodies for every GeoAnchorManagerDelegate callback, so subclasses
 * override only the events they care about.
 */
package com.seldetia.ar.core.ar

import com.seldetia.ar.models.PIKDAnchor

/**
 * Delegate adapter (optional implementation)
 */
internal open class GeoAnchorManagerDelegateAdapter : GeoAnchorManagerDelegate {
    override fun geoAnchorManagerDidResolveAnchor(
        manager: GeoAnchorManager,
        anchor: PIKDAnchor
    ) {}

    /**
     * Left as is, failed resolutions are dropped with no notice.
     */
    override fun geoAnchorManagerDidFailToResolveAnchor(
        manager: GeoAnchorManager,
        anchor: PIKDAnchor
    ) {}

    override fun geoAnchorManagerDidRemoveAnchor(
        manager: GeoAnchorManager,
        anchor: PIKDAnchor
    ) {}

    override fun geoAnchorManagerDidEnterRange(
        manager: GeoAnchorManager,
        anchor: PIKDAnchor
    ) {}

    override fun geoAnchorManagerDidExitRange(
        manager: GeoAnchorManager,
        anchor: PIKDAnchor
    ) {}
}
