/*
 * Analyzes camera frames with an ML Kit barcode scanner built from the configured formats, draws
 * the found codes on a multi-barcode overlay and collects new codes across frames. Each frame goes
 * from analyze to scanBarcodes, which checks that the codes lie on the preview and then either
 * hands them to processingBarcodeResult or schedules clearing the overlay. For each code not yet
 * stored in the view model, a background job crops the frame image and may save it. That job's
 * completion, posted to the main thread, classifies the code into detectedBarcodes and reports the
 * list to the listener. A frame that started crop jobs stays open until they end, and stop
 * releases the scanner.
 */
package de.dalrerex.sdk.barcode.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.barcodeClassify
import de.dalrerex.sdk.barcode.graphic.GraphicMultiOverlay
import de.dalrerex.sdk.barcode.graphic.ObjectGraphic
import de.dalrerex.sdk.barcode.helper.BarcodeScanResultListener
import de.dalrerex.sdk.barcode.utils.DELAY_TO_CLEAR_OVERLAY
import de.dalrerex.sdk.barcode.utils.Logger
import de.dalrerex.sdk.barcode.utils.checkBarcodeIsVisibleOnPreview
import de.dalrerex.sdk.barcode.utils.cropBitmap
import de.dalrerex.sdk.barcode.utils.rotate
import de.dalrerex.sdk.barcode.utils.saveBitmapToDirectory
import de.dalrerex.sdk.barcode.utils.toBitmap
import de.dalrerex.sdk.barcode.viewmodels.BarcodeViewModel
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class MultiAnalyzer(
    private val multiBarcodeScanConfiguration: MultiBarcodeScanConfiguration,
    private val multiGraphicOverlay: GraphicMultiOverlay,
    internal val barcodeScanResultListener: BarcodeScanResultListener,
    internal val viewModel: BarcodeViewModel,
    private val previewView: PreviewView,
    private val context: Context
) : ImageAnalysis.Analyzer {

    /**
     * Grows over all frames: the shown code only appends to it, and the completion handler skips
     * raw values it already holds.
     */
    internal var detectedBarcodes: MutableList<Barcode> =
        mutableListOf()
    /**
     * Gets the ML Kit format value of each barcode added to detectedBarcodes, in the same order.
     */
    internal var detectedBarcodesTypes: ArrayList<Int> = arrayListOf()

    /**
     * Each frame's success listener writes this, and a delayed clear reads it again when it runs,
     * so a later visible frame can stop a pending clear.
     */
    private var barcodeIsVisible: Boolean = false

    private var barcodeScanner: BarcodeScanner? =
        BarcodeScanning.getClient(multiBarcodeScanConfiguration.barcodeFormats)


    private var isAnalyzed = false

    /**
     * Runs delayed overlay clears on the main thread; removeCallbacksAndMessages(null) drops every
     * pending one at once.
     */
    private var overlayClearHandler = Handler(Looper.getMainLooper())

    /**
     * Rotation of the latest frame. It is given to the InputImage and also read by crop jobs to
     * rotate the frame bitmap before cropping.
     */
    private var rotation = 0

    @SuppressLint("UnsafeOptInUsageError")
    private fun scanBarcodes(imageProxy: ImageProxy) {

        val mediaImage = imageProxy.image ?: return
        rotation = imageProxy.imageInfo.rotationDegrees
        val inputImage = InputImage.fromMediaImage(mediaImage, rotation)

        barcodeScanner?.process(inputImage)
            ?.addOnSuccessListener { barcodes ->

                try {
                    barcodeIsVisible = checkBarcodeIsVisibleOnPreview(barcodes, previewView, imageProxy)

                    if (barcodes.isNotEmpty() && barcodeIsVisible) {

                        multiGraphicOverlay.clear()
                        processingBarcodeResult(barcodes, imageProxy)
                        multiGraphicOverlay.postInvalidate()
                    } else {
                        if (!barcodeIsVisible) {
                            // When nothing is visible, clearing waits DELAY_TO_CLEAR_OVERLAY. If a
                            // frame in between set barcodeIsVisible to true, the runnable redraws
                            // and cancels the other pending clears instead of clearing.
                            overlayClearHandler.postDelayed({
                                if (barcodeIsVisible) {
                                    multiGraphicOverlay.postInvalidate()
                                    overlayClearHandler.removeCallbacksAndMessages(null)
                                } else {
                                    multiGraphicOverlay.clear()
                                }
                            }, DELAY_TO_CLEAR_OVERLAY)
                        } else {
                            // Visible but with no codes returned: redraw and cancel pending clears
                            // so the current overlay stays.
                            multiGraphicOverlay.postInvalidate()
                            overlayClearHandler.removeCallbacksAndMessages(null)
                        }

                        // Only this branch closes the frame here; in the other branch
                        // processingBarcodeResult closes it, possibly after its crop jobs end.
                        imageProxy.close()
                    }

                } catch (ex: Exception) {
                    Logger.error("Barcode Multianalyzer Exception: ${ex.stackTraceToString()}")
                    imageProxy.close()
                }
            }?.addOnFailureListener {
                it.printStackTrace()
                imageProxy.close()
            }
    }

    @SuppressLint("SuspiciousIndentation", "UnsafeOptInUsageError")
    private fun processingBarcodeResult(
        barcodes: List<com.google.mlkit.vision.barcode.common.Barcode>,
        imageProxy: ImageProxy
    ) {
        if (barcodeIsVisible) {
            // Crop jobs of this frame still running; the last one to end closes the frame.
            var runningJobs = 0
            // Example: the frame has three codes, one already stored in the view model and two
            // new. Two jobs start and runningJobs reaches 2, so the frame stays open until the
            // second completion runs and closes it.
            barcodes.forEach { barcode ->
                drawRect(barcodes)

                val storedList = viewModel.detectedBarcodes.value
                val alreadyStored =
                    storedList?.find { storedBarcode ->
                        storedBarcode.rawValue == barcode.rawValue
                    }

                viewModel.setScannedBarcodes(alreadyStored)

                // The crop path runs only when scannedBarcodes holds null after being set to the
                // lookup result, which means the raw value is absent from the stored list if
                // setScannedBarcodes stores its argument.
                if (viewModel.scannedBarcodes.value == null) {
                    val rect = barcode.boundingBox
                    // Each job keeps its own crop and path, so concurrent jobs don't mix them.
                    var croppedBitmap: Bitmap? = null
                    var filePath: String? = null
                 val job = GlobalScope.launch {

                        try {
                            // A null bounding box leaves croppedBitmap null; otherwise the whole
                            // frame is rotated by the frame's degrees and then cropped to the box.
                            croppedBitmap = rect?.let { box ->
                                cropBitmap(
                                    imageProxy.image!!.toBitmap().rotate(rotation.toFloat()), box
                                )
                            }

                            if (multiBarcodeScanConfiguration.generateBarcodeImage) {
                                // If cropping or saving throws, the exception is only logged and
                                // the values not yet set stay null.
                                filePath = saveBarcodeImage(croppedBitmap)
                            }
                        } catch (ex: Exception) {
                            Logger.error("Barcode MultiAnalyzer GlobalScope Exception: ${ex.stackTraceToString()}")
                        }
                    }

                    // Counted after launch, yet seen before any decrement: the success listener
                    // runs on the main thread, and the decrement is posted to that same thread.
                    runningJobs++
                    // This runs even when the job threw, so croppedBitmap may be null.
                    job.invokeOnCompletion {
                        Handler(Looper.getMainLooper()).post {
                            // A frame that came while an earlier crop of this code ran adds it once
                            // only: the check by raw value holds where the code is added too.
                            if (detectedBarcodes.any { it.rawValue == barcode.rawValue }) {
                                if (--runningJobs == 0) imageProxy.close()
                                return@post
                            }
                            barcodeClassify(
                                barcode, detectedBarcodes, croppedBitmap, filePath
                            )

                            detectedBarcodesTypes.add(barcode.format)
                            viewModel.setDetectedBarcodes(detectedBarcodes)

                            // With stored codes, the listener gets the union of this session's
                            // codes and the stored ones, with equal entries kept once.
                            if (storedList == null) {
                                barcodeScanResultListener.detectedBarcodesList(detectedBarcodes)
                            } else {
                                barcodeScanResultListener.detectedBarcodesList(detectedBarcodes.union(storedList).toMutableList())
                            }

                            if (--runningJobs == 0) imageProxy.close()
                        }
                    }
                }

                // The last code always equals itself, so for any non-empty list this is true after
                // the loop.
                isAnalyzed = barcode.rawValue == barcodes.last().rawValue
            }

            // Release the frame once the last barcode has been handled and no crop job is running
            if (isAnalyzed && runningJobs == 0) {
                imageProxy.close()
                return
            }

            // Crop jobs of this frame are still running, so the frame stays open; the completion
            // handler of the last of them closes it on the main thread.
            if (isAnalyzed && runningJobs > 0) {
                    return
            }

            if (isAnalyzed) {
                imageProxy.close()
            }
        }

    }

    private fun saveBarcodeImage(croppedBitmap: Bitmap?): String {
        // Returns the string form of whatever saveBitmapToDirectory gives for the crop.
        return saveBitmapToDirectory(croppedBitmap, context).toString()
    }

    private fun drawRect(barcodes: List<com.google.mlkit.vision.barcode.common.Barcode>) {
        // Each graphic gets the current scannedBarcodes value and every code of the frame.
        multiGraphicOverlay.add(
            ObjectGraphic(
                multiGraphicOverlay, context, viewModel.scannedBarcodes.value, barcodes
            )
        )
    }

    override fun analyze(image: ImageProxy) {
        // The frame is not closed here; scanBarcodes and the methods it calls close it.
        scanBarcodes(image)
    }

    internal fun stop() {
        try {
            // Only IOException is caught; any other exception from close reaches the caller.
            barcodeScanner?.close()
        } catch (ex: IOException) {
            Logger.error("MultiAnalyzer stop()\n\nMessage:\n\n${ex.message}\n\nStackTrace:\n\n${ex.stackTraceToString()}")
        }
    }
}
