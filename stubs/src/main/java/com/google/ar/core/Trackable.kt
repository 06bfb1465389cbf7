// Stand-in for ARCore's com.google.ar.core.Trackable (ARCore needs an AR-capable phone; this package
// simulates one, see SimulatedDevice).
package com.google.ar.core

interface Trackable {
    val trackingState: TrackingState
}
