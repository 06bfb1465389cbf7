package com.seldetia.ar.physics

/**
 * Reasons a physics operation silently no-ops.
 *
 * No-op is distinguished from Failure: it is a valid path, not an error.
 */
enum class NoOpReason {
    /**
     * Physics is disabled; the runtime is inert.
     */
    PhysicsDisabled,

    /**
     * The target instance ID was not found in the runtime registry.
     */
    InstanceNotFound,

    /**
     * The instance was registered but is not a dynamic physics body.
     */
    InstanceNotDynamic,

    /**
     * The session is not running.
     */
    SessionNotRunning,

    /**
     * Operation targeted a ground plane that was not found.
     */
    GroundPlaneNotFound,
}
