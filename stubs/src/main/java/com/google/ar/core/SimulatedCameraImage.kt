// Stand-in only (ARCore hands out the phone camera's CPU image as an android.media.Image; the simulated
// phone has no camera). Frame.acquireCameraImage() returns this: a plain mid-grey YUV_420_888 frame
// (Y, U and V all 128), 480x640 in display orientation, planes with pixel stride 1.
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

internal class SimulatedCameraImage(
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val imageTimestamp: Long,
) : Image() {
    private class GreyPlane(private val rowStride: Int, size: Int) : Image.Plane() {
        private val buffer = ByteBuffer.wrap(ByteArray(size) { 128.toByte() })
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    private val imagePlanes: Array<Image.Plane> = arrayOf(
        GreyPlane(imageWidth, imageWidth * imageHeight),
        GreyPlane(imageWidth / 2, (imageWidth / 2) * (imageHeight / 2)),
        GreyPlane(imageWidth / 2, (imageWidth / 2) * (imageHeight / 2)),
    )

    override fun getFormat(): Int = ImageFormat.YUV_420_888
    override fun getWidth(): Int = imageWidth
    override fun getHeight(): Int = imageHeight
    override fun getTimestamp(): Long = imageTimestamp
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Image.Plane> = imagePlanes
    override fun close() {}
}
