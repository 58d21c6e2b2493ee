/*
 * As a camera2 capture callback, it updates ScanFragment's fields from the result of each
 * completed frame.
 */
package de.dalrerex.sdk.ui

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * Stores the autofocus, auto-exposure and white balance states of each completed capture in the fragment.
 */
internal class CaptureStateCallback(private val fragment: ScanFragment) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        // If a key is absent, its !! throws and the exception is ignored; fields assigned before
        // it keep their new values and later ones keep the previous frame's.
        try {
            fragment.focusState = result.get(CaptureResult.CONTROL_AF_STATE)!!
            fragment.aeState = result.get(CaptureResult.CONTROL_AE_STATE)!!
            fragment.whiteBalanceState = result.get(CaptureResult.CONTROL_AWB_STATE)!!
        } catch (e: Exception) {

        }
    }
}
