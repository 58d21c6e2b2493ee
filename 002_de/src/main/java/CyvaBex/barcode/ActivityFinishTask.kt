package CyvaBex.barcode

import android.app.Activity
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.ErrorAlertHandler
import de.dalrerex.sdk.ui.ScanFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/** Coroutine that awaits the error-alert coroutine and then finishes the host activity as cancelled. */
class ActivityFinishTask(
    val fragment: ScanFragment,
    val errorText: String,
    val debugMessage: String,
) {
    suspend fun run() {
        // The alert's Boolean answer is discarded; the activity finishes as cancelled either way.
        ErrorAlertHandler(fragment.context, debugMessage, errorText)
        (fragment.activity as? ActivityDalrerex)?.let {
            // Skipped when the activity is null or not an ActivityDalrerex.
            it.setResult(Activity.RESULT_CANCELED)
            it.finish()
        }
    }
}
