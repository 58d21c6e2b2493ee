/*
 * Takes a still photo from the scan fragment's camera and hands the frame to batch processing.
 * invoke guards against overlapping captures with blockTakePicture and ImageManager.captureStatus,
 * waits for focus and exposure, optionally runs a five-point focus-and-metering pass, then calls
 * takePicture. ImageCaptureCallback receives the image on the camera executor, stores its size,
 * rectangles and frame in WorkerBatch, then either finishes the scan or re-arms capture for the
 * next page. Failures at either stage show an error and call resetCaptureState.
 */
package de.dalrerex.sdk.ui

import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.concurrent.futures.await
import CyvaBex.barcode.CameraFrame
import CyvaBex.barcode.LicenseCheckCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PictureCaptureCoroutine(private val fragment:ScanFragment,private val manualTaken:Boolean) {

    suspend operator fun invoke(scope: CoroutineScope) {

        try {
            // The button stays disabled only during this setup; the finally block re-enables it on
            // every exit, including the early return, while the image itself arrives later in the
            // callback.
            fragment.views!!.captureButton.isEnabled = false

            LibHelper.imageCancelCalcCliping()
            // With manualTaken set, this call always proceeds; otherwise blockTakePicture toggles, and a
            // call made while it is already true only schedules clearing busy and returns.
            if (manualTaken)
                fragment.blockTakePicture = false

            if (fragment.blockTakePicture) {
                fragment.scheduleClearBusy()
                return
            } else
                fragment.blockTakePicture = true

            // Status is raised to TAKE_PICTURE before the first suspension point, so a concurrent
            // call sees it and skips capturing; in multi-page mode the callback later sets it to
            // UNGUELTIG.
            if (ImageManager.captureStatus < ImageManager.CaptureStatus.TAKE_PICTURE) {

                ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE

                // The wait runs on the Default dispatcher, and invoke resumes on the caller's
                // context afterwards.
                withContext(Dispatchers.Default) {
                    fragment.waitForFocusAndAE()
                }

                // Checked after the wait because the fragment may have started closing meanwhile.
                if(!fragment.isFinishing){
                    if(ActivityDalrerex.documentScannerConfiguration.preCaptureFocus){


                        try {
                            var previewView = fragment.views!!.previewView
                            val centerX = previewView.width / 2
                            val centerY = previewView.height / 2


                            // The extra points sit at 20% and 80% of each side: for a 1000x2000
                            // preview they are (200,400), (800,400), (200,1600) and (800,1600),
                            // with the centre at (500,1000).
                            var left = previewView.width * 0.2
                            var top = previewView.height * 0.2
                            var right = previewView.width * 0.8
                            var top1 = previewView.height * 0.2
                            var left2 = previewView.width * 0.2
                            var bottom = previewView.height * 0.8
                            var right2 = previewView.width * 0.8
                            var bottom2 = previewView.height * 0.8


                            val display = previewView.display
                            val cameraInfo = fragment.camera!!.cameraInfo
                            // The factory maps these view coordinates to camera coordinates,
                            // taking the display rotation into account.
                            val factory = DisplayOrientedMeteringPointFactory(display, cameraInfo, previewView.width.toFloat(), previewView.height.toFloat())

                            // Center point
                            val p = factory.createPoint(centerX.toFloat(), centerY.toFloat())

                            // Weighted points around
                            val leftPt = factory.createPoint(left.toFloat(), top.toFloat())
                            val rightPt = factory.createPoint(right.toFloat(), top1.toFloat())
                            val leftBottomPt = factory.createPoint(left2.toFloat(), bottom.toFloat())
                            val rightBottomPt = factory.createPoint(right2.toFloat(), bottom2.toFloat())

                            // The centre point is passed first; the builder's default mode covers
                            // autofocus, auto exposure and auto white balance.
                            val aebuilder = FocusMeteringAction.Builder(p)
                                .addPoint(leftPt)
                                .addPoint(leftBottomPt)
                                .addPoint(rightPt)
                                .addPoint(rightBottomPt)

                            fragment.showFocusHint() // search focus

                           var  focusFuture = fragment.camera!!.cameraControl.startFocusAndMetering(aebuilder.build())

                                // Suspends until the camera reports a result; if focusing fails or
                                // is cancelled, the catch hides the hint and the picture is still
                                // taken.
                                focusFuture.await()
                        } catch (e: Exception) {
                            Logger.error("Pre capture camera focus canceled")
                            fragment.hideFocusHint()
                        }

                    }
                    // Rechecked because the focus pass can suspend for some time.
                    if(!fragment.isFinishing) {

                        // takePicture returns at once; the result is delivered to the callback on
                        // mCameraExecutor, after invoke has finished.
                        fragment.imageCapture!!.takePicture(
                            fragment.mCameraExecutor,
                            ImageCaptureCallback(fragment)
                        )
                    }
                }

            }

        } catch (e: Exception) {
            // Any failure before takePicture shows an error and resets the capture state, so a
            // later call can capture again.
            val errorMessage = fragment.context?.getString(R.string.dalrerex__sdk_error_capture_try_again)
           ErrorAlertHandler(fragment.context, "FragmentScan takePicture Excpetion: " + e.message, errorMessage)
            fragment.resetCaptureState()
            fragment.hideFocusHint()
        }
        finally {
           fragment.views?.captureButton?.isEnabled = true
        }
    }

    private class ImageCaptureCallback(private val fragment: ScanFragment) : ImageCapture.OnImageCapturedCallback() {


        /**
         * Runs on the UI thread, posted from onCaptureSuccess.
         */
        private fun finishCapture(fragment: ScanFragment) {

            fragment.hideFocusHint()
            fragment.playShutterAnimation()

            //Vibrate
            if (ActivityDalrerex.documentScannerConfiguration.vibrateOnCapture) {
                fragment.context?.vibrateBriefly()
            }

            fragment.polygonOverlay!!.clear()
        }

        private fun incrementBadge(fragment: ScanFragment) {

            fragment.updateBadge(true)
        }

        /**
         * Runs on the camera executor; the UI work is posted, and the steps below continue without
         * waiting for it.
         */
        override fun onCaptureSuccess(image: ImageProxy) {
            super.onCaptureSuccess(image)
            try {
                //UI Thread
                fragment.requireActivity().runOnUiThread { finishCapture(fragment) }
                if(fragment.isFinishing)return
                // In photo payment mode a recognised giro code ends the flow here and closes the
                // image; if no code is found, the image goes through the normal document path.
                if (ActivityDalrerex.isPhotoPayment) {
                    val readGiroCode = GiroCodeAnalyzer.readGiroCode(image)
                    if (readGiroCode != null) {
                        // Giro code successfully read
                        image.close()
                        fragment.finishWithGiroCode(readGiroCode)
                        // finish the photo flow
                        return
                    }
                }

                //Bild Auflösung speichern
                ImageManager.setImageSize(image.width, image.height)

                // Each successful capture adds one entry to mRautenElements and one to
                // mBatchElements in this method, so the two lists grow in step.
                WorkerBatch.init()

                var rElements = ImageManager.snapshotRectangles()
                WorkerBatch.mRautenElements.add(rElements)


                // The ImageProxy is kept inside the CameraFrame rather than closed here.
                val cImage = CameraFrame(image, image.width, image.height, fragment.isRescan)
                WorkerBatch.mBatchElements.add(cImage)

                if (ActivityDalrerex.documentScannerConfiguration.multiPage) {
                    fragment.requireActivity().runOnUiThread { incrementBadge(fragment) }
                }

                // A single-page scan or a rescan is finished asynchronously in the fragment's
                // scope; in multi-page mode the fragment is re-armed for another shot instead.
                if (!ActivityDalrerex.documentScannerConfiguration.multiPage || fragment.isRescan) {

                    fragment.scope.async { FinishScanLambda(fragment, false)() }

                } else {

                    fragment.isProcessing = false
                    ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG
                    // Passing null removes every pending callback and message on this handler
                    // before the next shutter is scheduled.
                    fragment.handler.removeCallbacksAndMessages(null)
                    //schedule shutter
                    fragment.scheduleShutter()
                }

            } catch (e: Exception) {
                val errorMessage = fragment.context?.getString(R.string.dalrerex__sdk_error_capture_try_again)
                // runBlocking holds the camera executor thread until the error report has run.
                runBlocking { LicenseCheckCoroutine(fragment.context, errorMessage, "FragmentScan onCaptureSuccess Exception: " + e.message).run() }
                fragment.resetCaptureState()
            }
        }

        override fun onError(error: ImageCaptureException) {
            // A closed camera is not reported as an error, but the capture state is reset in every
            // case.
            if (error.imageCaptureError != ImageCapture.ERROR_CAMERA_CLOSED) {
                val errorMessage = fragment.context?.getString(R.string.dalrerex__sdk_error_capture_try_again)
                runBlocking {
                    LicenseCheckCoroutine(fragment.context, errorMessage, "FragmentScan OnImageCapturedCallback onError Code: "
                                + error.imageCaptureError + " Message: " + error.message).run()
                }
            }

            fragment.resetCaptureState()
        }

    }
}
