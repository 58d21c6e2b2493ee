package de.dalrerex.sdk.barcode.utils

import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import android.view.Display

import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView

import com.google.mlkit.vision.barcode.common.Barcode

import de.dalrerex.sdk.barcode.graphic.BarcodeReticleGraphic

/**
 * Sorted by ascending height, portrait width x height; resolutionsChecker takes the first taller
 * entry, so keep this order when adding sizes.
 */
private val commonResolutions = arrayOf(
    Size(720, 1280),
    Size(1080, 1920),
    Size(1080, 2220),
    Size(1440, 2560),
    Size(2160, 3840),
)

/**
 * getRealSize reports the full display, including system bar areas, not just the app window.
 */
fun getDisplaySmartSize(display: Display): SmartSize {
    val outPoint = Point()
    display.getRealSize(outPoint)
    return SmartSize(outPoint.x, outPoint.y)
}

/**
 * Verifies if a recognized barcode is exclusively displayed within the [PreviewView] component.
 *
 * This function is useful to ensure that the detected barcode is entirely visible and not
 * cropped or partially hidden within the preview.
 *
 * @param results A list of recognized barcodes.
 * @param previewView The [PreviewView] containing the barcode.
 * @param imageProxy The [ImageProxy] representing the camera image.
 *
 * @return `true` if the recognized barcode is exclusively displayed within [PreviewView],
 *         otherwise `false`.
 */
fun checkBarcodeIsVisibleOnPreview(
    results: List<Barcode>,
    previewView: PreviewView,
    imageProxy: ImageProxy,
): Boolean {
    var isInPreview = false
    // Only the first barcode is checked. An empty list or a missing bounding box gives false.
    results.firstOrNull()?.let { barcode ->
        val barcodeBox = barcode.boundingBox ?: return false
        val translatedBox = translateRect(barcodeBox, imageProxy, previewView)
        // In the view's own coordinates, as the translated box is.
        val previewBox = RectF(
            0f, 0f,
            previewView.width.toFloat(), previewView.height.toFloat()
        )
        isInPreview = previewBox.contains(translatedBox)
    }
    return isInPreview
}

/**
 * This method ensures that the recognized barcode is entirely contained within the designated
 * barcode reticle box.
 *
 * @param results A list of recognized barcodes.
 * @param barcodeReticleGraphic The graphical representation of the barcode reticle.
 * @param imageProxy The [ImageProxy] representing the camera image.
 * @param previewView The [PreviewView] used to display the preview.
 *
 * @return `true` if the recognized barcode is entirely inside the barcode reticle box,
 *         otherwise `false`.
 */
fun checkBarcodeInBox(
    results: List<Barcode>,
    barcodeReticleGraphic: BarcodeReticleGraphic,
    imageProxy: ImageProxy,
    previewView: PreviewView,
): Boolean {
    // With no barcode or no bounding box, a zero-size rect at the origin is tested instead.
    val barcodeBox = results.firstOrNull()?.boundingBox
    var translatedBox = RectF(0f, 0f, 0f, 0f)
    if (barcodeBox != null) {
        translatedBox = translateRect(barcodeBox, imageProxy, previewView)
    }
    return barcodeReticleGraphic.boxRect.contains(translatedBox)
}

/**
 * Translates a [Rect] from the coordinate system of the [ImageProxy] to that of the [PreviewView].
 *
 * This function calculates the scale factors between the dimensions of the [ImageProxy] and
 * [PreviewView], then applies these scale factors to each point of the original [Rect] to obtain
 * a corresponding [RectF] on the dimensions of the [PreviewView].
 *
 * @param originalRect The original [Rect] from the [ImageProxy] coordinate system.
 * @param imageProxy The [ImageProxy] image.
 * @param previewView The [PreviewView] used to display the preview.
 *
 * @return A [RectF] on the dimensions of the [PreviewView] corresponding to the translated point.
 */
private fun translateRect(
    originalRect: Rect,
    imageProxy: ImageProxy,
    previewView: PreviewView,
): RectF {
    // Width is divided by image height and height by image width, because the image is landscape
    // while the preview is portrait. Preview 1080x1920 and image 1280x720 give scaleX = 1080/720 =
    // 1.5 and scaleY = 1920/1280 = 1.5, so left 100 maps to 150. The rect is only scaled, not
    // rotated.
    val scaleX = previewView.width.toFloat() / imageProxy.height
    val scaleY = previewView.height.toFloat() / imageProxy.width
    return RectF(
        originalRect.left * scaleX,
        originalRect.top * scaleY,
        originalRect.right * scaleX,
        originalRect.bottom * scaleY
    )
}

/**
 * Retrieves the array of predefined common resolutions.
 *
 * @return An array of [Size] representing common resolutions.
 */
fun getCommonResolutions(): Array<Size> = commonResolutions

/**
 * Checks and adjusts the resolution size if necessary.
 *
 * @param resolutionSize The resolution size to check and adjust.
 *
 * @return The adjusted resolution size.
 *
 * @throws NoSuchElementException if no common resolution is taller than [resolutionSize].
 */
fun resolutionsChecker(resolutionSize: Size): Size {
    // An exact match is returned as is. Otherwise the smallest taller entry is returned: 1080x2000
    // gives 1080x2220. Heights of 3840 or more throw.
    var finalSize = resolutionSize
    if (commonResolutions.contains(resolutionSize)) return finalSize
    if (commonResolutions.contains(resolutionSize))
        finalSize = commonResolutions[0]
    else {
        // Find the first resolution in commonResolutions where the height is greater
        finalSize = commonResolutions.first { it.height > resolutionSize.height }
    }
    return finalSize
}

/**
 * Checks and adjusts the real size if necessary based on the final size.
 *
 * @param finalSize The final size used as a reference.
 * @param realSize The real size to check and adjust.
 *
 * @return The adjusted real size.
 */
fun previewChecker(realSize: Size, finalSize: Size): Size {
    // Returns the taller size, and finalSize on a tie: real 1080x2400 against 1080x2220 keeps
    // 1080x2400.
    return if (realSize.height <= finalSize.height) finalSize else realSize
}
