/*
 * Stand-in for the zxing-cpp Android wrapper (zxingcpp.BarcodeReader, not served on Maven
 * Central): the members the UI calls, handing the decoding on to com.google.zxing:core.
 */
package zxingcpp

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class BarcodeReader(var options: Options = Options()) {

    enum class Format { AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, PDF_417, QR_CODE, UPC_A, UPC_E }

    data class Options(
        val formats: Set<Format> = setOf(),
        val tryHarder: Boolean = false,
        val tryRotate: Boolean = false,
        val tryInvert: Boolean = false,
        val tryDownscale: Boolean = false,
    )

    data class Result(val format: Format?, val text: String?)

    fun read(image: ImageProxy): List<Result> = image.toBitmap().let { bitmap -> read(bitmap).also { bitmap.recycle() } }

    fun read(bitmap: Bitmap): List<Result> {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val reader = MultiFormatReader()
        // tryDownscale is ignored here; zxing-cpp also scans downscaled copies of the image.
        val hints = buildMap<DecodeHintType, Any> {
            if (options.formats.isNotEmpty()) put(DecodeHintType.POSSIBLE_FORMATS, options.formats.map { BarcodeFormat.valueOf(it.name) })
            if (options.tryHarder) put(DecodeHintType.TRY_HARDER, true)
            if (options.tryInvert) put(DecodeHintType.ALSO_INVERTED, true)
        }
        var source: com.google.zxing.LuminanceSource = RGBLuminanceSource(w, h, pixels)
        for (turn in 0 until if (options.tryRotate && source.isRotateSupported) 4 else 1) {
            try {
                val r = reader.decode(BinaryBitmap(HybridBinarizer(source)), hints)
                // Returns at the first barcode decoded, so at most one result, unlike zxing-cpp,
                // which returns every barcode found.
                return listOf(Result(Format.valueOf(r.barcodeFormat.name), r.text))
            } catch (e: NotFoundException) {
                if (turn < 3 && source.isRotateSupported) source = source.rotateCounterClockwise()
            } catch (e: Exception) {
                break
            }
        }
        return emptyList()
    }
}
