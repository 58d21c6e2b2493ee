package de.dalrerex.sdk.ui

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * Stores the focus, exposure and white balance states of each completed capture in the scan fragment.
 */
class CaptureStateCallback(private val scanFragment: ScanFragment): CameraCaptureSession.CaptureCallback() {
    /**
     * Reads the auto focus, auto exposure and auto white balance states from the capture result.
     *
     * @param session
     * @param request
     * @param result
     */
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        try {
            // A key missing from the result leaves only its own field at the previous capture's
            // value.
            result.get(CaptureResult.CONTROL_AF_STATE)?.let { scanFragment.focusState = it }
            result.get(CaptureResult.CONTROL_AE_STATE)?.let { scanFragment.exposureState = it }
            result.get(CaptureResult.CONTROL_AWB_STATE)?.let { scanFragment.whiteBalanceState = it }
        } catch (exception: Exception) {
            // Do nothing
        }
    }
}
