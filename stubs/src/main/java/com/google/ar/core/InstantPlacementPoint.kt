// Stand-in for ARCore's com.google.ar.core.InstantPlacementPoint (ARCore needs an AR-capable phone; this
// package simulates one, see SimulatedDevice): the trackable of a Frame.hitTestInstantPlacement hit.
package com.google.ar.core

class InstantPlacementPoint internal constructor(val pose: Pose) : Trackable {
    override val trackingState: TrackingState get() = TrackingState.TRACKING
}
