/*
 * Takes one picture as a suspend extension on ScanFragment. Two guards let only one capture
 * proceed: the awaitingFocusDelay flag and captureStatus. It then waits for focus and AE off the
 * main thread and may run a five-point focus-metering action. The shot is handed to
 * CaptureCallback on cameraExecutor. Errors show a message and re-enable the finish button, and
 * the capture button is re-enabled on every exit, including early returns.
 */
package de.dalrerex.sdk.ui

import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPointFactory
import androidx.concurrent.futures.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal suspend fun ScanFragment.takePicture(withDelay: Boolean) {

    try {
        viewBinding!!.captureButton.isEnabled = false
        LibHelper.imageCancelCalcCliping()

        // Gate: withDelay=true clears the flag and always proceeds. withDelay=false while the flag
        // is already set only reschedules analysis and returns. Otherwise the flag is set and
        // capture continues.
        if (withDelay) awaitingFocusDelay = false
        if (awaitingFocusDelay) {
            scheduleAnalysis()
            return
        }
        awaitingFocusDelay = true


        // Only a status ordered below TAKE_PICTURE proceeds. Setting TAKE_PICTURE makes any
        // overlapping call return here.
        if (ImageManager.captureStatus < ImageManager.CaptureStatus.TAKE_PICTURE) {
            ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE
            withContext(Dispatchers.Default) {
                waitForFocusAndAE()
            }

        } else return

        // Checked again after the suspension, since navigation may have started during the wait.
        if (isNavigating) return


        if (ActivityDalrerex.documentScannerConfiguration.preCaptureFocus) {

            try {
                // The points are the centre plus four at 20% and 80% of each side. For a 1080x1920
                // preview they are (540,960), (216,384), (864,384), (216,1536) and (864,1536).
                val centerX = viewBinding!!.previewView.width / 2
                val centerY = viewBinding!!.previewView.height / 2

                val factory: MeteringPointFactory =
                    DisplayOrientedMeteringPointFactory(
                        viewBinding!!.previewView.display,
                        camera!!.cameraInfo,
                        viewBinding!!.previewView.width.toFloat(),
                        viewBinding!!.previewView.height.toFloat()
                    )
                val centerPoint = factory.createPoint(centerX.toFloat(), centerY.toFloat())

                val point1 = factory.createPoint(
                    (viewBinding!!.previewView.width * 0.2).toFloat(),
                    (viewBinding!!.previewView.height * 0.2).toFloat()
                )
                val point2 = factory.createPoint(
                    (viewBinding!!.previewView.width * 0.8).toFloat(),
                    (viewBinding!!.previewView.height * 0.2).toFloat()
                )
                val point3 = factory.createPoint(
                    (viewBinding!!.previewView.width * 0.2).toFloat(),
                    (viewBinding!!.previewView.height * 0.8).toFloat()
                )
                val point4 = factory.createPoint(
                    (viewBinding!!.previewView.width * 0.8).toFloat(),
                    (viewBinding!!.previewView.height * 0.8).toFloat()
                )
                val action = FocusMeteringAction.Builder(centerPoint)
                    .addPoint(point1)
                    .addPoint(point3)
                    .addPoint(point2)
                    .addPoint(point4)
                    .build()
                showFocusHint()
                val result =
                    camera!!.cameraControl.startFocusAndMetering(action)

                // This suspends until focusing completes. A failure or cancellation is only logged
                // and the hint hidden, so capture still goes ahead unfocused.
                result.await()
            } catch (e: java.lang.Exception) {
                Logger.error("Pre capture camera focus canceled")
                hideFocusToast()
            }
        }

        if (isNavigating) return

        // Not suspending: the finally block runs before CaptureCallback receives the image.
        imageCapture!!
            .takePicture(
                cameraExecutor,
                CaptureCallback(this)
            )


    } catch (ex: Exception) {
        val context = context
        val errorMessage = context?.getString(R.string.error_capture_try_again)
        val logMessage = "FragmentScan takePicture Excpetion: " + ex.message

        // Show the capture error
        val errorCoroutine = GlobalScope.async {
            CaptureModels.ShowErrorCoroutine(
                context, errorMessage,
                logMessage
            )
        }
        // Awaiting keeps the finish button from being re-enabled until the error coroutine has
        // finished.
        errorCoroutine.await()

        // Ensure the finish button is enabled after the error handling
        this.enableFinishButton()
    } finally {
        // A safe call, since the view binding may already be gone when this runs.
        viewBinding?.captureButton?.isEnabled = true
    }
}
