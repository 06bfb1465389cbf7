// Stand-in for ARCore's com.google.ar.core.CameraIntrinsics (ARCore needs an AR-capable phone; this
// package simulates one, see SimulatedDevice): pinhole focal length (px) and image size (px).
package com.google.ar.core

class CameraIntrinsics internal constructor(
    private val focal: FloatArray,
    private val dimensions: IntArray,
) {
    val focalLength: FloatArray get() = focal.copyOf()
    val imageDimensions: IntArray get() = dimensions.copyOf()
}
