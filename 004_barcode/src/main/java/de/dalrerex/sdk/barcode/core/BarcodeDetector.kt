package de.dalrerex.sdk.barcode.core

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.barcodeClassify
import de.dalrerex.sdk.barcode.data.bitwiseOr
import de.dalrerex.sdk.barcode.data.allFormats
import de.dalrerex.sdk.barcode.utils.getInputImageFromUri
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class BarcodeDetector {

    private var detectedBarcodes: MutableList<Barcode> = mutableListOf()
    /**
     * Enables every format from allFormats, merged into one bit mask by bitwiseOr.
     */
    private var barcodeScannerOptions =
        BarcodeScannerOptions.Builder().setBarcodeFormats(bitwiseOr(allFormats))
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
     * the ML Kit barcode scanner. Each barcode found is classified into the
     * detected barcodes, which are returned once the scan has ended.
     *
     * @param uri The URI of the image from which the barcodes need to be detected.
     * @param context The context of the application or component calling this method.
     * @return The detected barcodes.
     *
     */
    suspend fun detect(uri: Uri, context: Context) : List<Barcode> {

        val inputImage = getInputImageFromUri(uri, context)
        detectedBarcodes = mutableListOf()

        barcodeScanner?.let {
            // Suspends until the ML Kit task has completed and its listeners have run.
            suspendCoroutine { done ->
                it.process(inputImage!!).addOnSuccessListener { results ->
                    results.map { barcode ->
                        barcodeClassify(barcode, detectedBarcodes, null,null)
                    }
                    done.resume(Unit)
                }.addOnFailureListener {
                    it.printStackTrace()
                    done.resume(Unit)
                }
            }
        }

        return detectedBarcodes
    }
}
