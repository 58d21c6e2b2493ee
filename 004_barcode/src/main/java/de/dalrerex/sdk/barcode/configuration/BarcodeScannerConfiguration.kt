package de.dalrerex.sdk.barcode.configuration

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType
import de.dalrerex.sdk.barcode.data.barcodeScannerOptionsFormats
import de.dalrerex.sdk.barcode.data.bitwiseOr
import de.dalrerex.sdk.barcode.data.allFormats
import java.io.Serializable

/**
 * BarcodeScannerConfiguration can be used to configure the barcode scanner UI and behaviour.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class BarcodeScannerConfiguration : Serializable {
    /**
     * Represents the configuration for text.
     */
    var textConfig: TextConfiguration = TextConfiguration()

    /**
     * Indicates whether to play a beep sound upon successful barcode scan.
     */
    var beepOnSuccess = false

    /**
     * Indicates whether to show the detection frame on the UI.
     */
    internal var showDetectionFrame = true

    /**
     * Indicates whether to show a animation upon successful barcode scan.
     */
    var showDetectionAnimation = false

    /**
     * Indicates whether to vibrate on successful barcode scan.
     */
    var vibrateOnSuccess = true

    /**
     * Indicates whether to generate a barcode image.
     */
    var generateBarcodeImage = false

    /**
     * The list of allowed barcode formats to scan.
     * If set to null, all available barcode formats are allowed.
     */
    var codeFormats: List<BarcodeFormat>? = allFormats

    /**
     * The type of barcode to focus on.
     * If set, only barcodes of this type are recognized and others are filtered out.
     */
    var barcodeType: BarcodeType? = null

    /**
     * Optional image resource ID displayed directly below the barcode detection frame.
     * Can be used to show additional information or visual cues such as instructions, icons or scanned image.
     */
    var bottomImage: Int? = null

    /**
     * Rebuilt on every read, so it always reflects the current codeFormats. Changing codeFormats
     * after construction changes the ML Kit options.
     */
    internal val barcodeFormats: BarcodeScannerOptions
        get() {
            // A non-null list is folded into a single format bitmask with bitwiseOr. A null list
            // falls back to barcodeScannerOptionsFormats().
            return codeFormats?.let { formats ->
                BarcodeScannerOptions.Builder().setBarcodeFormats(bitwiseOr(formats)).build()
            } ?: barcodeScannerOptionsFormats()
        }
}
