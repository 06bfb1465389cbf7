// Stand-in for Google Play services location's com.google.android.gms.location.LocationCallback (the served
// client needs Google Play services on a phone; see FusedLocationProviderClient).
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}

    open fun onLocationAvailability(availability: LocationAvailability) {}
}
