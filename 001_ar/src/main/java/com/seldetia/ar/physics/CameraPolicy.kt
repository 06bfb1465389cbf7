package com.seldetia.ar.physics

/**
 * Camera policy assumed by the physics runtime.
 */
enum class CameraPolicy {

    /**
     * Camera is assumed to be static for the duration of a physics simulation run.
     */
    LOCKED,

    /**
     * Camera may move during simulation.
     */
    FREE,
}
