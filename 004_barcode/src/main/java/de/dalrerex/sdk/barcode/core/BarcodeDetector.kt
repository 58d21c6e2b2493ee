package de.dalrerex.sdk.barcode.core

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.barcodeClassify
import de.dalrerex.sdk.barcode.data.bitwiseOr
import de.dalrerex.sdk.barcode.data.getAllFormats
import de.dalrerex.sdk.barcode.utils.getInputImageFromUri

internal class BarcodeDetector {

    private lateinit var detectedBarcodes: List<Barcode>
    /**
     * Enables every format from getAllFormats, merged into one bit mask by bitwiseOr.
     */
    private var barcodeScannerOptions =
        BarcodeScannerOptions.Builder().setBarcodeFormats(getAllFormats().bitwiseOr())
            .build()
    /**
     * Nullable, so detect skips scanning entirely when no client is set.
     */
    private var barcodeScanner: BarcodeScanner? =
        BarcodeScanning.getClient(barcodeScannerOptions)

    /**
     * Detects barcodes in the image at the given URI.
     *
     * This method takes an image URI and context as input, then processes the image using
     * the ML Kit barcode scanner. Each barcode found is classified against the
     * detected barcodes. Scanning runs asynchronously, so the returned list reflects
     * the state at the time this method returns.
     *
     * @param uri The URI of the image from which the barcodes need to be detected.
     * @param context The context of the application or component calling this method.
     * @return The detected barcodes.
     *
     */
    fun detect(uri: Uri, context: Context) : List<Barcode> {

        val inputImage = getInputImageFromUri(uri, context)

        barcodeScanner?.let {
            // These listeners run when the ML Kit task completes, which can be after detect has
            // returned, so their effects may not appear in the returned list.
            it.process(inputImage!!).addOnSuccessListener { results ->
                results.map { barcode ->
                    barcodeClassify(barcode, detectedBarcodes, null,null)
                }
            }.addOnFailureListener {
                it.printStackTrace()
            }
        }

        return detectedBarcodes
    }
}
