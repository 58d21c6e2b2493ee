/*
 * Re-runs the scan fragment's camera permission check when invoked.
 */
package de.dalrerex.sdk.ui

class ReloadScanLambda(private val scanFragment: ScanFragment) {

    suspend operator fun invoke() {
        scanFragment.checkCameraPermission()
    }
}
