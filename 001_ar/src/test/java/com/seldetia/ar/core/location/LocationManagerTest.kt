/*
 * Checks that LocationManager passes fixes to its delegate and keeps the latest one in
 * currentLocation, only while updates are started. A fix reaches the manager once the main looper
 * is idled, so the tests alternate calls to fix and idleMain.
 */
package com.seldetia.ar.core.location

import android.location.Location
import com.seldetia.ar.core.fix
import com.seldetia.ar.core.freshWorld
import com.seldetia.ar.core.idleMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationManagerTest {
    @Test
    fun liveFixesReachTheDelegateUntilStopped() {
        val manager = LocationManager(freshWorld())
        val fixes = mutableListOf<Location>()
        manager.delegate = object : LocationManagerDelegateAdapter() {
            override fun locationManagerDidUpdateLocation(manager: LocationManager, location: Location) { fixes += location }
        }
        manager.startLocationUpdates()
        val first = fix(0.0)
        // The two fixes are 6 s apart and both are expected at the delegate.
        idleMain(6000)
        val second = fix(50.0)
        idleMain()
        manager.stopLocationUpdates()
        // This fix comes after stopLocationUpdates, so the delegate list stays at two and
        // currentLocation stays at the second fix.
        fix(100.0)
        idleMain()
        assertEquals(listOf(first.latitude, second.latitude), fixes.map { it.latitude })
        assertEquals(second.latitude, manager.currentLocation!!.latitude, 0.0)
    }

    @Test
    fun aUserStandingStillKeepsGettingFixes() {
        val manager = LocationManager(freshWorld())
        manager.startLocationUpdates()
        fix(0.0)
        // After 11 s without movement, a fix at the same spot must still replace currentLocation.
        idleMain(11_000)
        val still = fix(0.0)
        idleMain()
        // The coordinates are equal, so elapsedRealtimeNanos is what tells the new fix apart from
        // the old one.
        assertEquals(still.elapsedRealtimeNanos, manager.currentLocation!!.elapsedRealtimeNanos)
    }
}
