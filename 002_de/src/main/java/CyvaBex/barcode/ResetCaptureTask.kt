package CyvaBex.barcode

import de.dalrerex.sdk.ui.ScanFragment
import de.dalrerex.sdk.ui.Logger

/** Coroutine body that resets the scan overlay after a capture error and logs any failure. */
class ResetCaptureTask(val owner: ScanFragment) {
    fun run() {
        // A null polygonOverlay throws here and is logged, not propagated; startAnimating runs
        // only if clear succeeds.
        try {
            owner.polygonOverlay!!.clear()
            owner.polygonOverlay!!.startAnimating()
        } catch (exception: Exception) {
            ExceptionLogger.logError("FragmentScan resetCaptureDueToError MainScope Exception: ", exception, Logger)
        }
    }
}
