/*
 * Takes one still picture for a batch scan. After guarding against overlapping captures, it starts
 * a new WorkerBatch and waits off the main thread for focus and exposure. It then asks
 * ImageCapture for an in-memory image, and the success callback feeds WorkerBatch and continues
 * the scan. Every failure path shows an error and calls resetCaptureDueToError.
 */
package de.dalrerex.sdk.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * wait for focus and exposure of the camera
 * call ImageCapture.takePicture to get a picture
 * when it is delivered post it for batch processing
 */

internal suspend fun FragmentScan.takePicture(manualTaken: Boolean) {
    try {
        ImageManager.cancelCalcCliping()
        // A manual trigger always clears the block, so it captures even if an automatic trigger
        // set the block earlier.
        if (manualTaken) {
            mBlockTakePicture = false
        }
        if (mBlockTakePicture) {
            // a capture is already blocked, start drawing again instead
            enableDrawing()
            return
        }
        mBlockTakePicture = true
        // Returns when a capture is already at or past TAKE_PICTURE; the block flag set above
        // stays true.
        if (ImageManager.captureStatus.ordinal >= ImageManager.CaptureStatus.TAKE_PICTURE.ordinal) return
        ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE
        WorkerBatch.init()
        WorkerBatch.addNewRauteArrayElement(ImageManager.previewRautenBatchScan)

        // The wait for focus and exposure runs on the Default dispatcher, so it does not occupy
        // the calling thread.
        withContext(Dispatchers.Default) {
            waitForFocusAndAE()
        }
    } catch (e: Exception) {
        showTakePictureError(e)
        resetCaptureDueToError()
        return
    }

    try {
        mImageCapture!!.takePicture(
            mCameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    super.onCaptureSuccess(image)
                    try {
                        // The callback runs on mCameraExecutor, so view changes are posted to the
                        // UI thread; the steps below go on without waiting for them.
                        requireActivity().runOnUiThread {
                            updateFinishButton(true)
                            hideFocusToast()
                            shutter()
                            mPathDrawable!!.clear()
                        }

                        ImageManager.setStillSize(image.width, image.height)

                        WorkerBatch.addNewElement(BatchElement(image, image.height, image.width))

                        continueBatchScan()

                    } catch (e: Exception) {
                        AlertHandler.showErrorBlocking(
                            context,
                            context?.getString(R.string.error_capture_try_again),
                            "FragmentScan onCaptureSuccess Exception: " + e.message
                        )
                        resetCaptureDueToError()
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    AlertHandler.showErrorBlocking(
                        context,
                        context?.getString(R.string.error_capture_try_again),
                        "FragmentScan OnImageCapturedCallback onError Code: " + exception.imageCaptureError + " Message: " + exception.message
                    )
                    resetCaptureDueToError()
                }
            })
        // Once the request is handed to ImageCapture, the callbacks own the reset, so the final
        // reset runs only if takePicture itself threw.
        return
    } catch (e: Exception) {
        showTakePictureError(e)
    }
    resetCaptureDueToError()
}

private
suspend fun FragmentScan.showTakePictureError(e: Exception) {
    AlertHandler.showError(
        context,
        context?.getString(R.string.error_capture_try_again),
        "FragmentScan takePicture Excpetion: " + e.message,
    )
}
