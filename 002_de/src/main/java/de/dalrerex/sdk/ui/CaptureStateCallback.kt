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
            // If a key is missing from the result, its !! throws and the catch skips the remaining
            // states, so later fields keep the previous capture's values.
            scanFragment.focusState = result.get(CaptureResult.CONTROL_AF_STATE)!!
            scanFragment.exposureState = result.get(CaptureResult.CONTROL_AE_STATE)!!
            scanFragment.whiteBalanceState = result.get(CaptureResult.CONTROL_AWB_STATE)!!
        } catch (exception: Exception) {
            // Do nothing
        }
    }
}
