package com.seldetia.ar.models

/** Controls how a text/billboard anchor stays facing or sized on screen. */
data class WorldPoseOptions(
    val billboardMode: BillboardMode = BillboardMode.NONE,
    /** When true, the panel keeps a constant on-screen size given by [targetScreenRatio]. */
    val constantScreenSize: Boolean = false,
    /** On-screen size ratio the panel should keep while [constantScreenSize]. */
    val targetScreenRatio: Float = 0.12f,
    val minScale: Float = 0.05f,
    val maxScale: Float = 15f,
    /** Optional anchor the panel follows. */
    val followAnchorId: String? = null,
    /** Smoothing factor used while following; [create] clamps it to 0..1. */
    val followSmoothing: Float = 0.25f
) {
    /**
     * True when any option needs recomputing each frame: a billboard mode other than NONE,
     * constant screen sizing, or a follow anchor.
     */
    val requiresPerFrameUpdate: Boolean
        get() =
            billboardMode != BillboardMode.NONE ||
                constantScreenSize ||
                followAnchorId != null

    companion object {
        /**
         * Shared instance built from constructor defaults, which already lie inside the ranges
         * create enforces.
         */
        val DEFAULT = WorldPoseOptions()

        /**
         * Clamped factory; the constructor itself does no validation. For example, minScale -1 and
         * maxScale -2 both become 0, so maxScale is never below minScale, and a targetScreenRatio
         * of 0.5 becomes 0.4.
         */
        fun create(
            billboardMode: BillboardMode = BillboardMode.NONE,
            constantScreenSize: Boolean = false,
            targetScreenRatio: Float = 0.12f,
            minScale: Float = 0.05f,
            maxScale: Float = 15f,
            followAnchorId: String? = null,
            followSmoothing: Float = 0.25f
        ): WorldPoseOptions =
            WorldPoseOptions(
                billboardMode = billboardMode,
                constantScreenSize = constantScreenSize,
                targetScreenRatio = targetScreenRatio.coerceIn(0.03f, 0.4f),
                minScale = minScale.coerceAtLeast(0f),
                maxScale = maxScale.coerceAtLeast(minScale.coerceAtLeast(0f)),
                followAnchorId = followAnchorId,
                followSmoothing = followSmoothing.coerceIn(0f, 1f)
            )
    }
}
