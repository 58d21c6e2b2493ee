/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common; ML Kit's detectors are built
 * for Android only): holds the picture (a Bitmap or a camera frame) and its rotation, and gives
 * the upright picture's luminance to the stand-in detectors. Only the members the code calls.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class InputImage private constructor(
    val bitmapInternal: Bitmap?,
    val mediaImage: Image?,
    val rotationDegrees: Int,
) {
    /** The luminance of the upright picture (turned by rotationDegrees), row by row, and its size. */
    fun uprightLuminance(): Triple<ByteArray, Int, Int> {
        val (lum, w, h) = luminance()
        return when ((rotationDegrees % 360 + 360) % 360) {
            90 -> Triple(ByteArray(lum.size) { i -> lum[(h - 1 - i % h) * w + i / h] }, h, w)
            180 -> Triple(lum.reversedArray(), w, h)
            270 -> Triple(ByteArray(lum.size) { i -> lum[(i % h) * w + (w - 1 - i / h)] }, h, w)
            else -> Triple(lum, w, h)
        }
    }

    private fun luminance(): Triple<ByteArray, Int, Int> {
        bitmapInternal?.let { b ->
            val px = IntArray(b.width * b.height)
            b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
            return Triple(ByteArray(px.size) { luma(px[it]).toByte() }, b.width, b.height)
        }
        val image = mediaImage!!
        val w = image.width; val h = image.height
        val plane = image.planes[0]
        val buf = plane.buffer.duplicate()
        return when (image.format) {
            ImageFormat.YUV_420_888, ImageFormat.NV21 ->
                Triple(ByteArray(w * h) { buf.get((it / w) * plane.rowStride + (it % w) * plane.pixelStride) }, w, h)
            ImageFormat.JPEG -> {
                val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
                val img = ImageIO.read(ByteArrayInputStream(bytes))
                val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
                Triple(ByteArray(px.size) { luma(px[it]).toByte() }, img.width, img.height)
            }
            else -> Triple(ByteArray(w * h) { i ->
                val o = (i / w) * plane.rowStride + (i % w) * plane.pixelStride
                luma((buf.get(o).toInt() and 255 shl 16) or (buf.get(o + 1).toInt() and 255 shl 8) or (buf.get(o + 2).toInt() and 255)).toByte()
            }, w, h)
        }
    }

    companion object {
        private fun luma(c: Int) = ((c shr 16 and 255) * 77 + (c shr 8 and 255) * 150 + (c and 255) * 29) shr 8

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, null, rotationDegrees)

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(null, image, rotationDegrees)
    }
}
