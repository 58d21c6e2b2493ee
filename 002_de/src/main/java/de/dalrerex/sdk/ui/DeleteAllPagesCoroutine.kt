/*
 * Frees all scanned pages on the Default dispatcher while the image view shows progress, then
 * closes the edit fragment. Any exception skips the close and instead builds an error handler with
 * the fragment's context and the delete-page text.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class DeleteAllPagesCoroutine(private val fragment: EditImageFragment) {
    suspend fun run() {

        try {
            fragment.binding!!.imageView.showProgress()

            withContext(Dispatchers.Default) {
                LibHelper.imageFreeAllScannedPages()
            }

            fragment.binding!!.imageView.hideProgress()

            // This line is reached only if freeing the pages did not throw.
            fragment.handleClose()

        } catch (ex: Exception) {

            val context = fragment.context
            val txtError = context?.getString(R.string.dalrerex__sdk_error_deleting_page)
            val err = "FragmentEditImage deleteAllPages() Exception: ${ex.message}"
            GlobalScope.async { ErrorAlertHandler(context, err, txtError) }.await()
        }
    }
}
