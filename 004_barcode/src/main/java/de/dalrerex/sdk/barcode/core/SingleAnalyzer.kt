/*
 * Finds barcodes in CameraX frames with an ML Kit scanner, draws a detection reticle on an
 * overlay, and reports new barcodes to a listener and a view model. Each frame passes from analyze
 * to scanBarcodes. When the configuration shows a detection frame, only barcodes inside the
 * reticle go on, through an optional batch delay. Otherwise visible barcodes go straight to
 * processingBarcodeResult. That method crops and optionally saves the barcode image in a
 * coroutine, then on the main thread classifies it into the list kept across frames and reports
 * the list. Each frame handled here is closed so CameraX can deliver the next one.
 */
package de.dalrerex.sdk.barcode.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.Looper

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.barcodeClassify
import de.dalrerex.sdk.barcode.graphic.BarcodeReticleGraphic
import de.dalrerex.sdk.barcode.graphic.CameraReticleAnimator
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay
import de.dalrerex.sdk.barcode.helper.BarcodeScanResultListener
import de.dalrerex.sdk.barcode.utils.checkBarcodeInBox
import de.dalrerex.sdk.barcode.utils.checkBarcodeIsVisibleOnPreview
import de.dalrerex.sdk.barcode.utils.cropBitmap
import de.dalrerex.sdk.barcode.utils.rotate
import de.dalrerex.sdk.barcode.utils.saveBitmapToDirectory
import de.dalrerex.sdk.barcode.utils.toBitmap
import de.dalrerex.sdk.barcode.utils.Logger
import de.dalrerex.sdk.barcode.viewmodels.BarcodeViewModel

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Single mode is chosen by passing a non-null barcodeScannerConfiguration. Otherwise
 * batchBarcodeScannerConfiguration must be non-null, because init reads currentConfig, whose !!
 * throws when both are null.
 */
internal class SingleAnalyzer(
    private val barcodeScannerConfiguration: BarcodeScannerConfiguration?,
    private val batchBarcodeScannerConfiguration: BatchBarcodeScannerConfiguration?,
    private val graphicOverlay: GraphicOverlay,
    private val barcodeScanResultListener: BarcodeScanResultListener,
    private val viewModel: BarcodeViewModel,
    private val previewView: PreviewView,
    private val context: Context
) : ImageAnalysis.Analyzer {

    /**
     * One animator is shared by the reticle graphics built for every frame, and it is started
     * again on each frame that has animation turned on.
     */
    private val cameraReticleAnimator: CameraReticleAnimator = CameraReticleAnimator(graphicOverlay)

    /**
     * Recomputed in each success listener and read later by processingBarcodeResult.
     */
    private var barcodeIsVisible = false
    private var barcodeInBox = false
    /**
     * Both this and croppedBitmap are written inside the background coroutine and read in the
     * main-thread completion block after it ends.
     */
    private var filePath: String? = null
    /**
     * Kept for the analyzer's whole life and passed to barcodeClassify. Being non-empty is also
     * what turns on the batch delay in processingBarcodeResultWithDelay.
     */
    private var detectedBarcodes: MutableList<Barcode> = mutableListOf()

    private var detectedBarcodesTypes: ArrayList<Int> = ArrayList()
    private var croppedBitmap: Bitmap? = null

    private lateinit var barcodeReticleGraphic: BarcodeReticleGraphic
    private var barcodeScanner: BarcodeScanner? = null
    /**
     * Once true, every later success result returns at once.
     */
    private var singleBarcodeDetected = false
    /**
     * Rotation of the latest frame. It is used for the InputImage and for rotating the bitmap
     * before cropping, so the bitmap and the bounding box share one orientation.
     */
    private var rotation = 0

    private val isSingleDetection
        get() = barcodeScannerConfiguration != null

    /**
     * The client only looks for the formats of whichever configuration is active.
     */
    init {
        barcodeScanner =
            BarcodeScanning.getClient(currentConfig.barcodeFormats)
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun scanBarcodes(
        imageProxy: ImageProxy
    ) {
        // Frames without a media image are not scanned.
        imageProxy.image?.let { image ->
            rotation = imageProxy.imageInfo.rotationDegrees
            val inputImage = InputImage.fromMediaImage(image, rotation)

            barcodeScanner?.process(inputImage)?.addOnSuccessListener { barcodeList ->
                try {
                    if (singleBarcodeDetected) return@addOnSuccessListener
                    // Clearing first keeps reticles from earlier frames off the overlay.
                    graphicOverlay.clear()
                    barcodeIsVisible =
                        checkBarcodeIsVisibleOnPreview(barcodeList, previewView, imageProxy)

                    // With a detection frame, a barcode must lie inside the reticle box; without
                    // one, visibility on the preview is enough.
                    if (currentConfig.showDetectionFrame) {
                        if (currentConfig.showDetectionAnimation) {
                            cameraReticleAnimator.start()
                        }
                        // A fresh reticle graphic is built for each frame, and checkBarcodeInBox
                        // measures against it.
                        barcodeReticleGraphic = BarcodeReticleGraphic(
                            graphicOverlay,
                            cameraReticleAnimator,
                        )

                        barcodeInBox = checkBarcodeInBox(
                            barcodeList,
                            barcodeReticleGraphic,
                            imageProxy,
                            previewView
                        )

                        graphicOverlay.add(barcodeReticleGraphic)

                        if (barcodeInBox) {
                            processingBarcodeResultWithDelay(
                                barcodes = barcodeList,
                                mediaImage = image,
                                imageProxy = imageProxy
                            )
                        } else {
                            // The frame is released here because no further processing will close
                            // it.
                            imageProxy.close()
                        }
                    } else {
                        processingBarcodeResult(
                            barcodes = barcodeList,
                            mediaImage = image,
                            imageProxy = imageProxy
                        )
                    }
                } catch (ex: Exception) {
                    // A failure in any step is logged and the frame is released so analysis keeps
                    // going.
                    Logger.error("Barcode Singleanalyzer Exception: ${ex.stackTraceToString()}")
                    imageProxy.close()
                }
            }?.addOnFailureListener { error ->
                error.printStackTrace()
                imageProxy.close()
            }
        }
    }

    private fun processingBarcodeResult(
        barcodes: List<com.google.mlkit.vision.barcode.common.Barcode>,
        mediaImage: Image,
        imageProxy: ImageProxy
    ) {
        if (barcodeIsVisible) {
            // Only the first barcode in the result list is handled per frame.
            barcodes.first().apply {
                // Barcodes known before this scan, reported together with the new ones
                val storedList = viewModel.detectedBarcodes.value
                // The scanned value becomes the stored barcode with the same raw value, or null
                // when none matches.
                viewModel.setScannedBarcodes(
                    storedList?.find { this.rawValue == it.rawValue }
                )

                // A null here means the raw value is new. A barcode already stored only gets its
                // frame closed and is not reported again.
                if (viewModel.scannedBarcodes.value == null) {
                    // Throws if the detected barcode has no bounding box; the catch in the success
                    // listener logs it and closes the frame.
                    val rect = boundingBox!!
                    // Bitmap conversion, cropping and saving run off the main thread.
                    GlobalScope.launch {
                        // Nothing of an earlier scan is reported with this one if a step fails.
                        croppedBitmap = null
                        filePath = null
                        try {
                            croppedBitmap = cropBitmap(
                                mediaImage.toBitmap().rotate(rotation.toFloat()),
                                rect
                            )

                            // Either configuration can ask for a saved image; filePath stays
                            // null if neither does.
                            barcodeScannerConfiguration?.let {
                                if (it.generateBarcodeImage) {
                                    saveBarcodeImage()
                                }
                            }
                            batchBarcodeScannerConfiguration?.let {
                                if (it.generateBarcodeImage) {
                                    saveBarcodeImage()
                                }
                            }
                        } catch (ex: Exception) {
                            Logger.error("Barcode SingleAnalyzer GlobalScope Exception: ${ex.stackTraceToString()}")
                        }
                    }.invokeOnCompletion {
                        // invokeOnCompletion runs even after a logged failure, so the barcode is
                        // still classified and reported, with a null bitmap and path.
                        Handler(
                            Looper.getMainLooper()
                        ).post {
                            barcodeClassify(this, detectedBarcodes, croppedBitmap, filePath)
                            detectedBarcodesTypes.add(this.format)
                            viewModel.setDetectedBarcodes(detectedBarcodes)
                            imageProxy.close()
                            // Example of the union: detectedBarcodes [A, B] and a stored list [B,
                            // C] give [A, B, C]. Duplicates by equality appear once, in first-seen
                            // order.
                            barcodeScanResultListener.detectedBarcodesList(
                                if (storedList == null) detectedBarcodes
                                else detectedBarcodes.union(storedList).toMutableList()
                            )
                            // In single mode, once a barcode of the wanted type (any type without
                            // one) is reported, every later success result is ignored.
                            val wanted = barcodeScannerConfiguration?.barcodeType
                            if (isSingleDetection && (wanted == null || wanted == detectedBarcodes.last().type)) {
                                singleBarcodeDetected = true
                            }
                        }
                    }
                } else imageProxy.close()
            }
        } else imageProxy.close()
    }

    private fun processingBarcodeResultWithDelay(
        barcodes: List<com.google.mlkit.vision.barcode.common.Barcode>,
        mediaImage: Image,
        imageProxy: ImageProxy
    ) {
        // The delay applies only in batch mode with a positive delayAfterScan, and only after the
        // first barcode is stored. For example, with a delay of 1000 the first barcode is handled
        // at once and later ones 1000 ms after detection. The frame stays open until
        // processingBarcodeResult closes it.
        if (batchBarcodeScannerConfiguration?.delayAfterScan != null
            && batchBarcodeScannerConfiguration.delayAfterScan > 0
            && detectedBarcodes.isNotEmpty()
        ) {
            Handler(Looper.getMainLooper()).postDelayed({
                processingBarcodeResult(barcodes, mediaImage, imageProxy)
            }, batchBarcodeScannerConfiguration.delayAfterScan)
        } else {
            processingBarcodeResult(
                barcodes = barcodes,
                mediaImage = mediaImage,
                imageProxy = imageProxy
            )
        }
    }

    /**
     * The single configuration wins when present; otherwise the batch one is used and must not be
     * null.
     */
    private val currentConfig: BarcodeScannerConfiguration
        get() =
            barcodeScannerConfiguration ?: batchBarcodeScannerConfiguration!!

    private fun saveBarcodeImage() {
        // If both configurations ask for an image, this runs twice and the second saved path
        // replaces the first.
        filePath = saveBitmapToDirectory(
            bitmap = croppedBitmap,
            context = context
        ).toString()
    }

    /**
     * CameraX calls this for each frame; all the work is in scanBarcodes.
     */
    override fun analyze(image: ImageProxy) {
        scanBarcodes(imageProxy = image)
    }

   /**
    * Closes the ML Kit client, logging an IOException instead of throwing it.
    */
   internal fun stop(){
        try {
            barcodeScanner?.close()
        } catch (ex: IOException) {
            Logger.error("SingleAnalyzer stop()\n\nMessage:\n\n${ex.message}\n\nStackTrace:\n\n${ex.stackTraceToString()}")
        }
    }
}
