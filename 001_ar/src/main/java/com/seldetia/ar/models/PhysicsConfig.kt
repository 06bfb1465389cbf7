/*
 * Describes how a scene object behaves physically, with every tuning value optional so that null
 * means "not specified". normalized() clamps whichever values are present into allowed ranges and
 * returns a copy. equals and hashCode are written by hand because data-class defaults would
 * compare the FloatArray fields by reference rather than by contents.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

/**
 * Physics configuration for scene objects.
 */
@Serializable
data class PhysicsConfig(
    val type: PhysicsType = PhysicsType.STATIC,
    val massKg: Float? = null,
    val restitution: Float? = null,
    val friction: Float? = null,
    val colliderShape: ColliderShape? = null,
    val colliderSize: FloatArray? = null,
    val colliderRadius: Float? = null,
    val colliderOffset: FloatArray? = null,
    val linearDamping: Float? = null,
    val angularDamping: Float? = null,
    val gravityScale: Float? = null,
    val allowsSleep: Boolean? = null,
    val wakeOnContact: Boolean? = null,
) {
    /**
     * Bounds used by normalized(). Mass and collider radius have only a lower bound, while
     * restitution and friction have both bounds.
     */
    companion object {
        const val MIN_MASS_KG = 0.001f

        const val MIN_RESTITUTION = 0.0f
        const val MAX_RESTITUTION = 1.5f

        const val MIN_FRICTION = 0.0f
        const val MAX_FRICTION = 1.0f

        const val MIN_COLLIDER_RADIUS = 0.001f


        /**
         * Shared instance with every field at its default: STATIC type and all tuning values null.
         */
        val DEFAULT = PhysicsConfig()
    }

    /**
     * Null values stay null, and the type, collider shape, size, offset and sleep flags pass
     * through unchanged. For example, mass 0 becomes 0.001, restitution 2.0 becomes 1.5 and
     * friction -0.3 becomes 0.0.
     */
    fun normalized(): PhysicsConfig {
        val normalizedMass = massKg?.coerceAtLeast(MIN_MASS_KG)
        val normalizedRestitution = restitution?.coerceIn(MIN_RESTITUTION, MAX_RESTITUTION)
        val normalizedFriction = friction?.coerceIn(MIN_FRICTION, MAX_FRICTION)

        val normalizedRadius = colliderRadius?.coerceAtLeast(MIN_COLLIDER_RADIUS)



        // These three values are only kept from going negative, with no upper limit.
        val normalizedLinearDamping = linearDamping?.coerceAtLeast(0f)
        val normalizedAngularDamping = angularDamping?.coerceAtLeast(0f)
        val normalizedGravityScale = gravityScale?.coerceAtLeast(0f)

        return copy(
            massKg = normalizedMass,
            restitution = normalizedRestitution,
            friction = normalizedFriction,
            colliderRadius = normalizedRadius,
            linearDamping = normalizedLinearDamping,
            angularDamping = normalizedAngularDamping,
            gravityScale = normalizedGravityScale,
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhysicsConfig) return false

        // Scalars compare directly and the two arrays compare element by element, so configs built
        // from separate but equal arrays are equal.
        return type == other.type &&
                massKg == other.massKg &&
                restitution == other.restitution &&
                friction == other.friction &&
                colliderShape == other.colliderShape &&
                colliderSize.contentEqualsNullable(other.colliderSize) &&
                colliderRadius == other.colliderRadius &&
                colliderOffset.contentEqualsNullable(other.colliderOffset) &&
                linearDamping == other.linearDamping &&
                angularDamping == other.angularDamping &&
                gravityScale == other.gravityScale &&
                allowsSleep == other.allowsSleep &&
                wakeOnContact == other.wakeOnContact
    }

    /**
     * Mirrors equals by combining every field with factor 31. Null hashes to 0, and arrays hash by
     * contents.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (massKg?.hashCode() ?: 0)
        result = 31 * result + (restitution?.hashCode() ?: 0)
        result = 31 * result + (friction?.hashCode() ?: 0)
        result = 31 * result + (colliderShape?.hashCode() ?: 0)
        result = 31 * result + (colliderSize?.contentHashCode() ?: 0)
        result = 31 * result + (colliderRadius?.hashCode() ?: 0)
        result = 31 * result + (colliderOffset?.contentHashCode() ?: 0)
        result = 31 * result + (linearDamping?.hashCode() ?: 0)
        result = 31 * result + (angularDamping?.hashCode() ?: 0)
        result = 31 * result + (gravityScale?.hashCode() ?: 0)
        result = 31 * result + (allowsSleep?.hashCode() ?: 0)
        result = 31 * result + (wakeOnContact?.hashCode() ?: 0)
        return result
    }
}

/**
 * Both null counts as equal, exactly one null as unequal, and otherwise the arrays are compared
 * element by element.
 */
private fun FloatArray?.contentEqualsNullable(other: FloatArray?): Boolean =
    when {
        this == null && other == null -> true
        this == null || other == null -> false
        else -> this.contentEquals(other)
    }
