/*
 * Session state callback for the given FragmentScan: configuration results are ignored, and only
 * activation acts, recomputing the button layout height.
 */
package de.dalrerex.sdk.ui

import android.hardware.camera2.CameraCaptureSession

class FragmentScanSessionStateCallback(private val scan: FragmentScan) :
    CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
    }

    override fun onActive(session: CameraCaptureSession) {
        super.onActive(session)
        scan.updateButtonsLayoutHeight()
    }
}
