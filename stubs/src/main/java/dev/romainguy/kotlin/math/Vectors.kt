// Stand-in for kotlin-math's vector types (dev.romainguy.kotlin.math), which is not served here.
// The renderer stand-in (SceneView / Filament, see README) uses them for positions, rotations,
// scales and colours. Plain data classes holding only the components the project reads.
package dev.romainguy.kotlin.math

/** A 3-component vector: a position, an Euler rotation in degrees, or a scale. */
data class Float3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f)

/** A 4-component vector; SceneView's colours are these, as (red, green, blue, alpha) in 0..1. */
data class Float4(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 0f)
