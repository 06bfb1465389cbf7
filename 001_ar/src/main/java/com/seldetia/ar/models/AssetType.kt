/*
 * Enumerates four asset kinds: GLB, USDZ, REALITY and IMAGE.
 */
package com.seldetia.ar.models

enum class AssetType {
    GLB,
    USDZ,
    REALITY,
    IMAGE
}
