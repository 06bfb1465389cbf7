/*
 * Implements every delegate method as a no-op so that subclasses override only the LocationManager
 * events they need.
 */
package com.seldetia.ar.core.location

import android.location.Location

open class LocationManagerDelegateAdapter : LocationManagerDelegate {
    override fun locationManagerDidAuthorize() {}
    override fun locationManagerDidFailAuthorization() {}
    override fun locationManagerDidUpdateLocation(manager: LocationManager, location: Location) {}
    override fun locationManagerDidFailWithError(manager: LocationManager, error: Exception) {}
}
