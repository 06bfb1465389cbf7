// Stand-in for Google Play services location's com.google.android.gms.location.FusedLocationProviderClient.
// The served client only talks to Google Play services on a phone (with signature checks), which these
// machines lack, so it would never deliver a fix. This one hands on to the platform's
// android.location.LocationManager, which Robolectric runs for real (ShadowLocationManager
// .simulateLocation / setLastKnownLocation deliver fixes):
//  - requestLocationUpdates: GPS_PROVIDER for PRIORITY_HIGH_ACCURACY, else NETWORK_PROVIDER, with the
//    request's minimum update interval and distance; each fix (or batch) becomes a LocationResult, the
//    provider being enabled/disabled a LocationAvailability; one registration per callback;
//  - lastLocation: the newest last known location of any provider (null if none);
//  - getCurrentLocation: LocationManager.getCurrentLocation on the same provider choice.
// Task is the real com.google.android.gms.tasks one (play-services-tasks); its listeners run on the main
// thread. Permission failures surface as the platform's SecurityException.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private val locationManager: LocationManager
        get() = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val lastLocation: Task<Location?>
        get() {
            val manager = locationManager
            val newest = manager.allProviders
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }
            return Tasks.forResult(newest)
        }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback.onLocationResult(LocationResult.create(listOf(location)))
            }

            override fun onLocationChanged(locations: MutableList<Location>) {
                callback.onLocationResult(LocationResult.create(locations))
            }

            override fun onProviderEnabled(provider: String) {
                callback.onLocationAvailability(LocationAvailability(true))
            }

            override fun onProviderDisabled(provider: String) {
                callback.onLocationAvailability(LocationAvailability(false))
            }
        }
        synchronized(listeners) { listeners.put(callback, listener) }?.let { locationManager.removeUpdates(it) }
        locationManager.requestLocationUpdates(
            providerFor(request.priority),
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        )
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        synchronized(listeners) { listeners.remove(callback) }?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val source = if (cancellationToken != null) TaskCompletionSource<Location?>(cancellationToken) else TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        cancellationToken?.onCanceledRequested { signal.cancel() }
        locationManager.getCurrentLocation(providerFor(priority), signal, appContext.mainExecutor) { location ->
            source.trySetResult(location)
        }
        return source.task
    }

    private fun providerFor(priority: Int): String =
        if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
}
