/*
 * Declares the events LocationManager reports: authorization outcome, each new fix and errors such
 * as location becoming unavailable.
 */
package com.seldetia.ar.core.location

import android.location.Location

interface LocationManagerDelegate {
    fun locationManagerDidAuthorize()
    fun locationManagerDidFailAuthorization()
    fun locationManagerDidUpdateLocation(manager: LocationManager, location: Location)
    fun locationManagerDidFailWithError(manager: LocationManager, error: Exception)
}
