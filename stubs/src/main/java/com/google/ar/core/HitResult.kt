// Stand-in for ARCore's com.google.ar.core.HitResult (ARCore needs an AR-capable phone; this package
// simulates one, see SimulatedDevice). Made by Frame.hitTest from a real ray-plane intersection.
package com.google.ar.core

class HitResult internal constructor(
    val hitPose: Pose,
    val trackable: Trackable,
    /** Metres from the camera to the hit. */
    val distance: Float,
)
