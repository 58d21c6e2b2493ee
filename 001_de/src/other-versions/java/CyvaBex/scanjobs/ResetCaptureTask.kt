/*
 * Restarts the scan overlay after a capture error by clearing the fragment's polygon drawable and
 * restarting its animation; any exception, including a null drawable, is only logged.
 */
package CyvaBex.scanjobs

import de.dalrerex.sdk.ui.Logger
import de.dalrerex.sdk.ui.ScanFragment

class ResetCaptureTask(private val fragment: ScanFragment) {

    fun run() {

        try {
            fragment.polygonDrawable!!.clear()
            fragment.polygonDrawable!!.startAnimating()
        } catch (ex: Exception) {
            Logger.e("FragmentScan resetCaptureDueToError MainScope Exception: ${ex.message}")
        }

    }

}
