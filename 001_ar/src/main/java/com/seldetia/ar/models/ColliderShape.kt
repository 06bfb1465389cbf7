/*
 * Five collider shape choices, serialized by kotlinx under their constant names.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
enum class ColliderShape {
    AUTO,
    BOX,
    SPHERE,
    CAPSULE,
    CONVEX_HULL
}
