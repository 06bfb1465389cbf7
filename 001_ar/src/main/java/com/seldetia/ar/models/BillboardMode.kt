/*
 * Enumerates the three billboard modes NONE, YAW and FULL.
 */
package com.seldetia.ar.models

enum class BillboardMode {
    NONE,
    YAW,
    FULL
}
