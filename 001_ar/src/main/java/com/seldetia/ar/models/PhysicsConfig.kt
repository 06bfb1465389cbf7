package com.seldetia.ar.models

/**
 * Two nulls count as equal, while one null against an array does not; otherwise contents are
 * compared element by element.
 */
private fun FloatArray?.contentEqualsNullable(other: FloatArray?): Boolean {
    return when {
        this == null && other == null -> true
        this == null || other == null -> false
        else -> this.contentEquals(other)
    }
}
