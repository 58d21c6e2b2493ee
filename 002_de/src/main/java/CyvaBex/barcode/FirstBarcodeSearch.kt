/*
 * Reads images from a list of URIs, decodes each into a bitmap, reads barcodes and parses them. It
 * reports the first parsed result through onResult, or calls onNoResult if the allowance check
 * fails or no image yields a result.
 */
package CyvaBex.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import de.dalrerex.sdk.ui.GiroCodeAnalyzer
import de.dalrerex.sdk.ui.Logger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow

// Searches for a GiroCode in a given sequence of images

suspend fun FirstBarcodeSearch(onNoResult: () -> Unit, uris: List<Uri>, context: Context, onResult: (giroCode: String) -> Unit) {
    if (!GiroCodeAnalyzer.isGiroCodeAllowed()) {
        onNoResult()
        return
    }
    // Up to two images are processed at once, so the first image to emit wins, which may not be
    // the earliest URI. firstOrNull cancels the rest once a result arrives.
    var result = uris.asFlow().flatMapMerge(concurrency = 2) { uri ->
        flow {
            try {
                context.getContentResolver().openInputStream(uri)?.use { stream ->
                    val bitmap: Bitmap = BitmapFactory.decodeStream(stream) ?: return@flow

                    // Decode the barcode from the bitmap
                    val barcodes = GiroCodeAnalyzer.barcodeReader.read(bitmap)
                    // The bitmap is released right after reading, because parsing uses only the
                    // barcodes.
                    bitmap.recycle()
                    val result = GiroCodeAnalyzer.parseGiroCodeToJSON(barcodes)
                    if (result != null) {
                        emit(result)
                    }
                }
            } catch (e: CancellationException) {
                // cancellation ends the search in this image without logging
            } catch (e: Exception) {
                ExceptionLogger.logError("GiroCodeAnalyzer error: ", e, Logger)
            }
        }
    }.firstOrNull()
    // Null means no image could be opened, decoded or parsed into a result.
    if (result != null) {
        onResult(result)
    } else {
        onNoResult()
    }
}
