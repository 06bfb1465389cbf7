// Stand-in for ARCore's com.google.ar.core.Plane (ARCore needs an AR-capable phone; this package simulates
// one, see SimulatedDevice). A rectangle of extentX by extentZ metres around centerPose, in the plane's
// local X/Z axes; its normal is the centre pose's +Y.
package com.google.ar.core

import kotlin.math.abs

class Plane internal constructor(
    val type: Type,
    val centerPose: Pose,
    val extentX: Float,
    val extentZ: Float,
) : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    @Volatile
    override var trackingState: TrackingState = TrackingState.PAUSED
        internal set

    /** True when the pose's position, projected onto the plane, lies inside its rectangle. */
    fun isPoseInPolygon(pose: Pose): Boolean {
        val local = centerPose.inverse().transformPoint(pose.translation)
        return abs(local[0]) <= extentX / 2f && abs(local[2]) <= extentZ / 2f
    }
}
