// Stand-in for Google Play services location's com.google.android.gms.location.LocationResult (the served
// client needs Google Play services on a phone; see FusedLocationProviderClient). Oldest fix first.
package com.google.android.gms.location

import android.location.Location

class LocationResult private constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>): LocationResult = LocationResult(locations.toList())
    }
}
