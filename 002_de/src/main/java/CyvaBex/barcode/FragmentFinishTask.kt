/*
 * Reports an editing error through ErrorAlertHandler, then closes the host activity as cancelled.
 * When the fragment has no activity, nothing is finished.
 */
package CyvaBex.barcode

import android.app.Activity
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.EditImageFragment
import de.dalrerex.sdk.ui.ErrorAlertHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/** Coroutine that awaits the error-alert coroutine, then finishes the hosting activity as cancelled. */
internal class FragmentFinishTask(
    val fragment: EditImageFragment,
    val errorText: String?,
    val debugMessage: String,
) {
    suspend fun run() {
        ErrorAlertHandler(fragment.context, debugMessage, errorText)
        (fragment.activity as ActivityDalrerex?)?.let {
            // The result is set before finish() so the caller receives RESULT_CANCELED.
            it.setResult(Activity.RESULT_CANCELED)
            it.finish()
        }
    }
}
