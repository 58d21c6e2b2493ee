/*
 * Waiting for the camera in ScanFragment consists only of requesting camera permission.
 */
package de.dalrerex.sdk.ui

internal suspend fun ScanFragment.cameraWait() {
    requestCameraPermission()
}
