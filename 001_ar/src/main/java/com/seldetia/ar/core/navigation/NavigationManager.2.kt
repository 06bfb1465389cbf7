package com.seldetia.ar.core.navigation

import kotlin.math.PI

/**
 * Converts degrees to radians, e.g. 180.0 becomes PI; kept private to this file.
 */
private fun Double.toRadians(): Double = this * PI / 180.0
private fun Double.toDegrees(): Double = this * 180.0 / PI
