package com.seldetia.ar.models

/** How far geo tracking can be trusted: VPS-grade, GPS-grade, or not at all. */
enum class GeoTrackingTier {
    HIGH_PRECISION,
    GPS_FALLBACK,
    UNUSABLE
}
