// Stand-in for Google Play services location's com.google.android.gms.location.LocationServices. The served
// client library only talks to Google Play services on a phone (with signature checks), which these
// machines lack, so it would never deliver a fix; this stand-in hands on to the platform LocationManager
// (see FusedLocationProviderClient).
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient(context)
}
