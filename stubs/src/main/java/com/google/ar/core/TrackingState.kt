// Stand-in for ARCore's com.google.ar.core.TrackingState (ARCore needs an AR-capable phone; this package
// simulates one, see SimulatedDevice).
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }
