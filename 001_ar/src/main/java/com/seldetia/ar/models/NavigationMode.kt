/*
 * Navigation modes, each paired with a camel-case rawValue string.
 */
package com.seldetia.ar.models

enum class NavigationMode(val rawValue: String) {
    AR_VPS("arVPS"),
    MAP_FALLBACK("mapFallback")
}
