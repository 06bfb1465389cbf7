/*
 * Wraps the fused location provider to start and stop periodic high-accuracy updates, answer
 * one-shot current or last-known queries, and keep the newest fix in currentLocation. Every path
 * that obtains a fix writes currentLocation, and the update callback, the start-up seed and
 * updateLocation also notify delegate, while the one-shot queries report only through their
 * completion. Each request first checks for fine or coarse permission and routes a refusal to the
 * delegate or a failure result. Updates are delivered on the main looper and continue until
 * stopLocationUpdates or destroy removes the callback.
 */
package com.seldetia.ar.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.seldetia.ar.models.PIKDError

class LocationManager(
    private val context: Context
) {
    
    private val fusedLocationClient: FusedLocationProviderClient = 
        LocationServices.getFusedLocationProviderClient(context)
    
    /**
     * Null until the first fix arrives from any source, and only this class can assign it.
     */
    var currentLocation: Location? = null
        private set
    /**
     * When null, every event is dropped without notice.
     */
    var delegate: LocationManagerDelegate? = null
    
    /**
     * The same instance is passed to requestLocationUpdates and removeLocationUpdates, so removal
     * matches the registration.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { location ->
                currentLocation = location
                delegate?.locationManagerDidUpdateLocation(this@LocationManager, location)
            }
        }
        
        override fun onLocationAvailability(availability: LocationAvailability) {
            // Only a loss of availability is reported, as a generic exception; regaining
            // availability produces no callback to the delegate.
            if (!availability.isLocationAvailable) {
                delegate?.locationManagerDidFailWithError(
                    this@LocationManager,
                    Exception("Location unavailable")
                )
            }
        }
    }
    
    /**
     * Asks for a fix every 10 s, accepts one as often as every 5 s, and lets batching hold fixes
     * back at most 15 s. Fixes keep coming while the user stands still, so the position stays
     * fresh enough for navigation.
     */
    private val locationRequest: LocationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        10000L // 10 seconds
    ).apply {
        setMinUpdateIntervalMillis(5000L) // 5 seconds
        setMaxUpdateDelayMillis(15000L) // 15 seconds
    }.build()
    
    fun isLocationPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    fun isCoarseLocationPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Either grant is enough for every request in this class.
     */
    val hasAnyLocationPermission: Boolean
        get() = isLocationPermissionGranted() || isCoarseLocationPermissionGranted()
    
    /**
     * Requires permission, a cached fix, an age of at most 10 s and an accuracy between 0 and 50 m
     * inclusive. For example, a fix taken 12 s ago gives timeDiff 12000 > 10000 and returns false;
     * an accuracy of 50.0 passes, but 50.1 fails.
     */
    fun isLocationSufficientForNavigation(): Boolean {
        if (!hasAnyLocationPermission) return false
        
        val location = currentLocation ?: return false
        
        // Check if location is recent (within last 10 seconds)
        val timeDiff = System.currentTimeMillis() - location.time
        if (timeDiff > 10000) return false
        
        // Check if accuracy is reasonable (within 50 meters)
        if (location.accuracy < 0 || location.accuracy > 50) return false
        
        return true
    }
    
    /**
     * didAuthorize fires right after registering, before the asynchronous last-location listener
     * delivers its seed fix.
     */
    fun startLocationUpdates() {
        if (!hasAnyLocationPermission) {
            delegate?.locationManagerDidFailAuthorization()
            return
        }
        
        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            
            // Get last known location
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                location?.let {
                    currentLocation = it
                    delegate?.locationManagerDidUpdateLocation(this, it)
                }
            }
            
            delegate?.locationManagerDidAuthorize()
        } catch (e: SecurityException) {
            delegate?.locationManagerDidFailAuthorization()
        }
    }
    
    fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
    
    /**
     * Feeds an externally supplied fix through the same cache-and-notify path as the update
     * callback.
     */
    fun updateLocation(location: Location) {
        currentLocation = location
        delegate?.locationManagerDidUpdateLocation(this, location)
    }
    
    /**
     * Only checks for an existing grant and never requests one. completion(true) runs as soon as
     * startLocationUpdates returns, before any fix arrives and whatever that call reported to the
     * delegate.
     */
    fun ensureNavigationPermissions(completion: (Boolean) -> Unit) {
        if (!hasAnyLocationPermission) {
            completion(false)
            return
        }
        
        startLocationUpdates()
        completion(true)
    }
    
    /**
     * Requests one fresh fix with no cancellation token and updates the cache without notifying
     * the delegate. A null fix maps to LocationUnavailable, and a task failure is wrapped as the
     * cause of a new Exception.
     */
    fun getCurrentLocation(completion: (Result<Location>) -> Unit) {
        if (!hasAnyLocationPermission) {
            completion(Result.failure(PIKDError.LocationPermissionDenied))
            return
        }
        
        try {
            fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                null
            ).addOnSuccessListener { location ->
                if (location != null) {
                    currentLocation = location
                    completion(Result.success(location))
                } else {
                    completion(Result.failure(PIKDError.LocationUnavailable))
                }
            }.addOnFailureListener { exception ->
                completion(Result.failure(Exception(exception)))
            }
        } catch (e: SecurityException) {
            completion(Result.failure(PIKDError.LocationPermissionDenied))
        }
    }
    
    /**
     * Returns the system's cached fix with no age or accuracy check, so it may be stale; errors
     * map as in getCurrentLocation.
     */
    fun getLastKnownLocation(completion: (Result<Location>) -> Unit) {
        if (!hasAnyLocationPermission) {
            completion(Result.failure(PIKDError.LocationPermissionDenied))
            return
        }
        
        try {
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    currentLocation = location
                    completion(Result.success(location))
                } else {
                    completion(Result.failure(PIKDError.LocationUnavailable))
                }
            }.addOnFailureListener { exception ->
                completion(Result.failure(Exception(exception)))
            }
        } catch (e: SecurityException) {
            completion(Result.failure(PIKDError.LocationPermissionDenied))
        }
    }
    
    /**
     * Only removes the update callback, and delegate stays assigned.
     */
    fun destroy() {
        stopLocationUpdates()
    }
}
