/*
 * Runs ConvertPagesLoop on Dispatchers.Default while a progress dialog is shown, then hides the
 * dialog. A false result from the loop is turned into an exception. Because of this, both kinds of
 * failure hide the dialog, log the same way and show one error alert.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class FilterAllPagesTask(private val fragment: FilterFragment) {

    suspend fun run() {
        val progressDialog = ProgressDialog(
            fragment.requireActivity(),
            fragment.getString(R.string.dalrerex__sdk_processing_pages),
            false
        )
        try {
            // A delay of zero shows the dialog at once, before the conversion starts.
            progressDialog.showDelayed(fragment.requireActivity(), 0L)
            val success = withContext(Dispatchers.Default) {
                val convertLoop = ConvertPagesLoop(fragment, progressDialog)
                convertLoop.run()
            }
            // A failed loop shows the same error alert as a thrown exception.
            if (!success) throw IllegalStateException("converting the pages failed")
            progressDialog.hide(fragment.requireActivity())
        } catch (e: Exception) {
            // The activity is fetched once and reused by the hide call and the alert.
            val activity = fragment.requireActivity()
            progressDialog.hide(activity)
            val message = fragment.getString(R.string.dalrerex__sdk_error_filtering_page)
            val log = "FragmentFilter filterAllPagesAsync() Exception: ${e.message}"
            // The alert is created in a GlobalScope coroutine and awaited, so run() returns only
            // after that coroutine has finished.
            GlobalScope.async {
                ErrorAlertHandler(
                    activity,
                    log,
                    message
                )
            }.await()
        }
    }
}
