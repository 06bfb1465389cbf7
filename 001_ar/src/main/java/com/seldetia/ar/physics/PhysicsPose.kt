package com.seldetia.ar.physics

/**
 * Pose of a physics-driven instance.
 */
data class PhysicsPose(
    /** Position X, Y, Z. FloatArray(3). */
    val position: FloatArray,

    /**
     * Rotation as quaternion. FloatArray(4).
     */
    val rotation: FloatArray,
) {
    /**
     * Size checks run on construction, so every PhysicsPose holds a 3-element position and a
     * 4-element quaternion; a wrong-sized array throws IllegalArgumentException.
     */
    init {
        require(position.size == 3) { "position must be FloatArray(3), got ${position.size}" }
        require(rotation.size == 4) { "rotation must be FloatArray(4) quaternion, got ${rotation.size}" }
    }

    // Compare array contents rather than references.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhysicsPose) return false
        return position.contentEquals(other.position) && rotation.contentEquals(other.rotation)
    }

    /**
     * Content-based hash to match equals, so equal poses hash alike when used as map keys or set
     * members.
     */
    override fun hashCode(): Int = 31 * position.contentHashCode() + rotation.contentHashCode()
}
