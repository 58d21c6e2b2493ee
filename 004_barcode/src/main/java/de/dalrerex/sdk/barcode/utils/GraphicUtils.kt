package de.dalrerex.sdk.barcode.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.media.Image

import de.dalrerex.sdk.barcode.graphic.GraphicOverlay

import java.io.ByteArrayOutputStream

/**
 * Calculates the coordinates of the barcode reticle view box.
 *
 * This function returns the position and size of the rectangle in which the barcode will be scanned.
 * The dimensions of the rectangle are dynamically adjusted based on the size of the overlay graphic.
 *
 * @param overlay The [GraphicOverlay] that serves as the base for the drawing.
 *
 * @return A [RectF] object representing the coordinates of the barcode square.
 */
fun getBarcodeReticleBox(overlay: GraphicOverlay): RectF {
    val overlayWidth = overlay.width.toFloat()
    val overlayHeight = overlay.height.toFloat()
    val boxWidth: Float
    val boxHeight: Float

    // The overlay may not be attached to a display yet. Then the uncommon-resolution sizes are
    // used.
    val display = overlay.display

    // Box shape 2 is a square: the height follows the width
    if (display != null && getCommonResolutions().contains(getDisplaySmartSize(display).size)) {
        // Changing barcode reticle view on common resolutions.
        boxWidth = overlayWidth - overlayWidth * 10 / 60
        // Width keeps 5/6: 1080 gives 900. A non-square height keeps 3/13: 1920 gives about 443.
        boxHeight = if (overlay.boxShape == FORMAT_2D) boxWidth else overlayHeight - overlayHeight * 10 / 13
    } else {
        // Changing barcode reticle view on uncommon resolutions.
        boxWidth = overlayWidth - overlayWidth * 10 / 22
        // Width keeps 6/11: 1080 gives about 589. A non-square height is h/6: 1920 gives 320.
        boxHeight = if (overlay.boxShape == FORMAT_2D) boxWidth else overlayHeight - (overlayHeight - overlayHeight / 6)
    }

    // The box is centred in the overlay.
    return RectF((overlayWidth / 2 - (boxWidth / 2)), (overlayHeight / 2) - (boxHeight / 2), (overlayWidth / 2) + (boxWidth / 2), (overlayHeight / 2) + (boxHeight / 2))
}

/**
 * Crops a bitmap with a given Rect.
 *
 * This function is used to avoid storing the bitmap of the entire viewfinder.
 */
fun cropBitmap(bitmap: Bitmap?, rect: Rect): Bitmap? {
    bitmap ?: return null
    // rect must lie inside the bitmap, or createBitmap throws. The input is recycled unless the
    // same instance came back, so callers must not reuse it.
    val result = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
    if (result != bitmap) bitmap.recycle()
    return result
}

/**
 * Converts an [Image] in YUV_420_888 format to a [Bitmap] in ARGB_8888 format.
 *
 * @return [Bitmap] - Resulting pictures in Bitmap format.
 */
fun Image.toBitmap(): Bitmap {
    val planeY = planes[0].buffer
    // Rewind so the whole buffer is copied even if it was read before.
    planeY.rewind()
    // Only plane 2 is read for chroma, taken as interleaved VU, so the result depends on the
    // device's plane layout.
    val planeV = planes[2].buffer
    planeV.rewind()

    // Getting the size of planes buffers
    val sizePlaneY = planeY.remaining()
    val sizePlaneV = planeV.remaining()

    // Y plane followed by the interleaved VU plane gives NV21 data
    val nV21 = ByteArray(sizePlaneY + sizePlaneV)
    planeY.get(nV21, 0, sizePlaneY)
    planeV.get(nV21, sizePlaneY, sizePlaneV)

    // Creating YuvImage and generating jpeg bytes with it
    val yuvImage = YuvImage(nV21, ImageFormat.NV21, width, height, null)
    val stream = ByteArrayOutputStream()
    // JPEG quality 80 round trip. Decoding yields ARGB_8888.
    yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 80, stream)

    // Bytes to Bitmap
    val bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size())
    stream.close()
    return bitmap
}

/**
 * Rotate a bitmap by the given angle and discard the old bitmap.
 */
fun Bitmap.rotate(angle: Float): Bitmap {
    val width = this.width
    val height = this.height
    val matrix = Matrix()
    matrix.postRotate(angle)
    val result = Bitmap.createBitmap(
        this,
        0,
        0,
        width,
        height,
        matrix,
        true
    )

    // createBitmap can return the receiver itself, and that instance must not be recycled.
    if (this != result) this.recycle()

    return result
}
