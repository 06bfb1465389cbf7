// Stand-in for ARCore's com.google.ar.core.Anchor (ARCore needs an AR-capable phone; this package simulates
// one, see SimulatedDevice). A fixed pose in the session's world; Session.update() moves its tracking
// state (reported through Frame.updatedAnchors) and detach() stops it. An Earth anchor is placed from its
// latitude/longitude/altitude once Earth tracks (see Earth.createAnchor).
package com.google.ar.core

class Anchor internal constructor(pose: Pose) {
    @Volatile
    var pose: Pose = pose
        internal set

    @Volatile
    var trackingState: TrackingState = TrackingState.PAUSED
        internal set

    @Volatile
    internal var detached = false

    /** Earth anchors: latitude, longitude, altitude and the east-up-south rotation; null otherwise. */
    internal var geoTarget: DoubleArray? = null
    internal var geoRotation: FloatArray? = null
    internal var geoPlaced = false

    fun detach() {
        detached = true
    }
}
