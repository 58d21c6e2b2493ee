/*
 * Robolectric shadow for YuvImage.compressToJpeg. It turns the NV21 pixels inside rect into an RGB
 * BufferedImage and writes it as JPEG with javax.imageio; quality is not used. ScanActivityTest
 * enables it through @Config, so the camera frames the scanner compresses come out as readable
 * JPEGs.
 */
package de.dalrerex.sdk.barcode

import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO

/**
 * The host's JPEG encoder for camera frames (Robolectric's legacy graphics leave
 * YuvImage.compressToJpeg without effect): NV21 to RGB, written with javax.imageio.
 */
@Implements(YuvImage::class)
class JpegYuvImage {
    @RealObject
    private lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width; val h = real.height; val data = real.yuvData
        val img = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB)
        for (y in rect.top until rect.bottom) for (x in rect.left until rect.right) {
            val lum = data[y * w + x].toInt() and 255
            // NV21 stores the w×h luma plane first, then interleaved V,U pairs at half resolution,
            // one pair per 2×2 block. For w=640, h=480 and pixel (3,5): o = 307200 + 2·640 + 1·2 =
            // 308482.
            val o = w * h + (y / 2) * w + (x / 2) * 2
            // A buffer too short for chroma gives -128, and (-128 and 255) - 128 = 0, so such
            // pixels come out grey.
            val v = (data.getOrElse(o) { -128 }.toInt() and 255) - 128
            val u = (data.getOrElse(o + 1) { -128 }.toInt() and 255) - 128
            fun c(f: Double) = f.toInt().coerceIn(0, 255)
            // Uses the JFIF YCbCr-to-RGB coefficients; c truncates each channel and clamps it to
            // 0..255 before packing it into 0xRRGGBB.
            img.setRGB(x - rect.left, y - rect.top,
                (c(lum + 1.402 * v) shl 16) or (c(lum - 0.344 * u - 0.714 * v) shl 8) or c(lum + 1.772 * u))
        }
        return ImageIO.write(img, "jpg", stream)
    }
}
