// Stand-in for ARCore's com.google.ar.core.GeospatialPose (ARCore needs an AR-capable phone; this package
// simulates one, see Earth). Degrees, WGS84 metres, heading in degrees clockwise from north.
package com.google.ar.core

class GeospatialPose internal constructor(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val heading: Double,
    val horizontalAccuracy: Double,
    val verticalAccuracy: Double,
    val headingAccuracy: Double,
)
