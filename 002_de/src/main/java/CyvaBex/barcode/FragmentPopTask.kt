package CyvaBex.barcode

import de.dalrerex.sdk.ui.ErrorAlertHandler
import de.dalrerex.sdk.ui.PageCroppingFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/** Coroutine that awaits the error-alert coroutine, then pops the cropping fragment back-stack. */
class FragmentPopTask(
    val fragment: PageCroppingFragment,
    val errorText: String,
    val debugMessage: String,
) {
    suspend fun run() {
        // The alert's answer is ignored; popping happens only after the alert coroutine completes.
        ErrorAlertHandler(fragment.context, debugMessage, errorText)
        // The immediate pop runs the transaction synchronously.
        fragment.parentFragmentManager.popBackStackImmediate()
    }
}
