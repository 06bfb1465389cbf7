// Stand-in for ARCore's com.google.ar.core.Config (ARCore needs an AR-capable phone; this package simulates
// one, see SimulatedDevice). Session.config hands out a copy; Session.configure applies one. Defaults are
// ARCore's.
package com.google.ar.core

class Config private constructor(
    var lightEstimationMode: LightEstimationMode,
    var instantPlacementMode: InstantPlacementMode,
    var planeFindingMode: PlaneFindingMode,
    var depthMode: DepthMode,
    var geospatialMode: GeospatialMode,
) {
    @Suppress("UNUSED_PARAMETER")
    constructor(session: Session) : this(
        LightEstimationMode.AMBIENT_INTENSITY,
        InstantPlacementMode.DISABLED,
        PlaneFindingMode.HORIZONTAL,
        DepthMode.DISABLED,
        GeospatialMode.DISABLED,
    )

    internal fun copy() = Config(lightEstimationMode, instantPlacementMode, planeFindingMode, depthMode, geospatialMode)

    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY, ENVIRONMENTAL_HDR }
    enum class InstantPlacementMode { DISABLED, LOCAL_Y_UP }
    enum class PlaneFindingMode { DISABLED, HORIZONTAL }
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class GeospatialMode { DISABLED, ENABLED }
}
