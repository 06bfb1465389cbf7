/*
 * Physics behaviours a PhysicsConfig can select; its default is STATIC.
 */
package com.seldetia.ar.models

import kotlinx.serialization.Serializable

@Serializable
enum class PhysicsType {
    NONE, STATIC, DYNAMIC, BOUNCE, REPEL, MAGNETIC
}
