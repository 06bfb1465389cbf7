// Stand-in for Google Play services location's com.google.android.gms.location.LocationRequest (the served
// client needs Google Play services on a phone; see FusedLocationProviderClient). The minimum update
// interval defaults to the interval, as in the real builder.
package com.google.android.gms.location

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
    val maxUpdateDelayMillis: Long,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f
        private var maxUpdateDelayMillis = 0L

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }
        fun setMaxUpdateDelayMillis(millis: Long): Builder = apply { maxUpdateDelayMillis = millis }

        fun build(): LocationRequest =
            LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters, maxUpdateDelayMillis)
    }
}
