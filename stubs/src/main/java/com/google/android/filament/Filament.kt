// Stand-in for Filament (com.google.android.filament), Google's native renderer, which is not served
// here and needs a GPU these machines lack. Part of the renderer stand-in (see README): it draws
// nothing. These types only carry what the project's renderer code hands between SceneView calls,
// and keep the values set on them so a run or a test can read them back.
package com.google.android.filament

/** The rendering engine; the stand-in holds no GPU state. */
class Engine

/** A Filament view (what a scene is drawn into); a type only. */
class View

/** A material instance; the stand-in keeps the colour it was made with (stand-in-only [color]). */
class MaterialInstance(val color: FloatArray)

/** An axis-aligned box given by its centre and half extents, as Filament's Box is. */
class Box(val center: FloatArray, val halfExtent: FloatArray) {
    override fun toString(): String =
        "Box(center=${center.contentToString()}, halfExtent=${halfExtent.contentToString()})"
}

/** Lights. Only the directional light and the builder calls the project makes are here. */
class LightManager private constructor() {
    enum class Type { DIRECTIONAL }

    /** Keeps what was set on it; [LightNode][io.github.sceneview.node.LightNode] exposes it. */
    class Builder(val type: Type) {
        var lightColor: FloatArray = floatArrayOf(1f, 1f, 1f)
            private set
        var lightIntensity: Float = 100_000f
            private set
        var lightDirection: FloatArray = floatArrayOf(0f, -1f, 0f)
            private set
        var shadowsCast: Boolean = false
            private set

        fun color(linearR: Float, linearG: Float, linearB: Float): Builder =
            apply { lightColor = floatArrayOf(linearR, linearG, linearB) }

        fun intensity(intensity: Float): Builder = apply { lightIntensity = intensity }

        fun direction(x: Float, y: Float, z: Float): Builder = apply { lightDirection = floatArrayOf(x, y, z) }

        fun castShadows(enable: Boolean): Builder = apply { shadowsCast = enable }
    }
}

/** Image-based light; the stand-in keeps only its intensity. */
class IndirectLight private constructor(val intensity: Float) {
    class Builder {
        private var intensity = 30_000f

        fun intensity(envIntensity: Float): Builder = apply { intensity = envIntensity }

        fun build(engine: Engine): IndirectLight = IndirectLight(intensity)
    }
}
