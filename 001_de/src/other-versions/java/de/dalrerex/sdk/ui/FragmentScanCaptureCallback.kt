/*
 * Copies the auto focus, exposure and white balance states of each completed capture into the
 * given FragmentScan's fields.
 */
package de.dalrerex.sdk.ui

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * Keeps the latest auto focus, auto exposure and auto white balance states of the camera.
 */

class FragmentScanCaptureCallback(private val scan: FragmentScan) :
    CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        super.onCaptureCompleted(session, request, result)
        try {
            // A missing key throws at its !!, and the empty catch swallows it; fields assigned
            // earlier keep the new state, later ones keep the old.
            scan.mAFState = result.get(CaptureResult.CONTROL_AF_STATE)!!
            scan.mAEState = result.get(CaptureResult.CONTROL_AE_STATE)!!
            scan.mAWBState = result.get(CaptureResult.CONTROL_AWB_STATE)!!
        } catch (e: Exception) {
        }
    }
}
