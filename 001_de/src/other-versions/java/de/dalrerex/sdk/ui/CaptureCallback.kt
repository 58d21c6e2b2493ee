/*
 * Handles the result of an in-memory CameraX capture for a ScanFragment. On success it posts
 * shutter feedback to the UI thread and stores the frame size and a rauten value from ImageManager
 * in BatchState. It also adds an ImageElement wrapping the frame. A single-page configuration or a
 * hidden import button finishes the batch through FinishScanTask. Otherwise capture state is reset
 * so another page can be taken. Failures on either path show an error through
 * CaptureModels.ShowErrorCoroutine and re-enable the finish button.
 */
package de.dalrerex.sdk.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class CaptureCallback(private val scanner: ScanFragment) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        super.onCaptureSuccess(image)

        try {
            // Posted rather than run inline, because this callback runs on the capture executor
            // and finishCapture touches views; the feedback is queued even when the frame is
            // dropped just below.
            scanner.requireActivity().runOnUiThread {
                finishCapture(scanner)
            }

            // While navigating away, the frame is closed and discarded without touching
            // BatchState.
            if (scanner.isNavigating) { image.close(); return }

            ImageManager.setImageSize(image.width, image.height)
            BatchState.initialize()
            // The size is recorded after BatchState.initialize and before getRauten is called.
            val rauten = ImageManager.getRauten()

            // rautenElements and batchElements are appended together, so entry i of one belongs
            // with entry i of the other.
            BatchState.rautenElements.add(rauten)
            // The ImageProxy is not closed on this path; it stays open inside the ImageElement.
            BatchState.batchElements.add(
                ImageElement(
                    image,
                    image.height,
                    image.width,
                    scanner.hideImportButton
                )
            )

            // Single page or import button hidden: finish the batch
            if (!ActivityDalrerex.documentScannerConfiguration.multiPage || scanner.hideImportButton) {
                // Finish Batch

                scanner.scope.async {
                    // The Deferred is not awaited, so onCaptureSuccess returns while the batch is
                    // still being finished.
                    FinishScanTask(scanner,false)

                }
            } else {
                // Multi-page path: the capture flag and status are cleared, pending handler work
                // is dropped, and a new focus delay is scheduled for the next page.
                scanner.captureInProgress = false

                ImageManager.captureStatus =
                    ImageManager.CaptureStatus.UNGUELTIG
                scanner.handler.removeCallbacksAndMessages(null)
                scanner.scheduleFocusDelay()
            }
        } catch (ex: Exception) {
            image.close()
            val context = scanner.context
            val errorMessage = context?.getString(R.string.error_capture_try_again)
            val logMessage = "FragmentScan onCaptureSuccess Exception: " + ex.message

            // Show the capture error
            runBlocking {
                CaptureModels.ShowErrorCoroutine(
                    context, errorMessage,
                    logMessage
                )
            }

            // Re-enable the finish button
            scanner.enableFinishButton()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // A closed camera is not reported, but the finish button is still re-enabled for every
        // error.
        if (exception.imageCaptureError != ImageCapture.ERROR_CAMERA_CLOSED) {
            val context = scanner.context
            val errorMessage = context?.getString(R.string.error_capture_try_again)
            val logMessage = "FragmentScan OnImageCapturedCallback onError " +
                "Code: " + exception.imageCaptureError + " Message: " + exception.message

            // Show the capture error
            runBlocking {
                CaptureModels.ShowErrorCoroutine(
                    context, errorMessage,
                    logMessage
                )
            }
        }
        // Re-enable the finish button
        scanner.enableFinishButton()
    }

    companion object {
        /**
         * Runs on the UI thread. The badge is updated only in multi-page mode, and vibration
         * happens only when it is enabled and the fragment still has a context. polygonDrawable
         * must be non-null here.
         */
        private fun finishCapture(scanner: ScanFragment) {
            if (ActivityDalrerex.documentScannerConfiguration.multiPage) scanner.updateBadge(true)
            scanner.hideFocusToast()
            scanner.animateShutter()
            val context = scanner.context
            if (ActivityDalrerex.documentScannerConfiguration.vibrateOnCapture && context != null) vibrate(context)
            scanner.polygonDrawable!!.clear()

        }
    }
}
