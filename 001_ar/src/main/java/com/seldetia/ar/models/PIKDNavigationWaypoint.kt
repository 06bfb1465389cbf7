package com.seldetia.ar.models

import kotlin.math.PI

// MARK: - Helper Extensions
private fun Double.toRadians(): Double = this * PI / 180.0
/**
 * Inverse of toRadians; both are private to this file.
 */
private fun Double.toDegrees(): Double = this * 180.0 / PI
