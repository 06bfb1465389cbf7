// Stand-in for Google Play services location's com.google.android.gms.location.LocationAvailability (the
// served client needs Google Play services on a phone; see FusedLocationProviderClient). Follows the
// platform provider being enabled or disabled.
package com.google.android.gms.location

class LocationAvailability internal constructor(val isLocationAvailable: Boolean)
