/*
 * Shows the user the last SDK error, opens the trial-license web page and closes the activity as
 * cancelled, all in one suspend call.
 */
package CyvaBex.barcode

import android.app.Activity
import android.content.Intent
import android.net.Uri
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.MessageDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/** Trial-license coroutine: awaits the last-error coroutine, opens the trial-license page and finishes the activity as cancelled. */
class TrialLicenseLauncher(val activity: ActivityDalrerex) {
    suspend fun launch() {
        val errorAlertBuilder = DalrerexSDK.getLastError()
        MessageDialog.showMessage(activity, errorAlertBuilder)
        // ACTION_VIEW with a web URI lets the system pick an app that can show the page.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk.vendor.example/TrialLicense"))
        activity.startActivity(intent)
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
