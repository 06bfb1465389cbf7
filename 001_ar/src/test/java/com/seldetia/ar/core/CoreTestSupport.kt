package com.seldetia.ar.core

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.ar.core.SimulatedDevice
import com.seldetia.ar.models.PIKDConfig
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The simulated world every core test starts from: defaults, location granted, no fix yet. */
fun freshWorld(): Application {
    SimulatedDevice.reset()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return app
}

val testConfig = PIKDConfig(userId = "u", apiBaseURL = "https://example.com", authToken = "t")

/** A GPS fix `northMeters` north of (48.0, 11.0), delivered to the platform LocationManager. */
fun fix(northMeters: Double, accuracy: Float = 5f): Location {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.0 + northMeters / 111_195.0
        longitude = 11.0
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).simulateLocation(location)
    return location
}

/** Runs the main looper (coroutines on Dispatchers.Main) forward by `ms`. */
fun idleMain(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
