// Stand-in for Google Play services location's com.google.android.gms.location.Priority (the served client
// needs Google Play services on a phone; see FusedLocationProviderClient). Same value as the real one.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
