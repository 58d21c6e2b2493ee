/*
 * Removes the document's current page on a background dispatcher while the image view shows
 * progress, then reloads the view or closes the fragment. A false result from the removal, or any
 * exception, ends in an ErrorAlertHandler built from the fragment's context, a log message and a
 * localized text.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class DeleteAktPageCoroutine(private val fragment: EditImageFragment) {
    suspend fun run() {

        try {
            fragment.binding!!.imageView.showProgress()

            var ret = false
            // ret is written inside this block and read only after withContext returns, so the
            // check below sees the removal result.
            withContext(Dispatchers.Default) {
                ret = LibHelper.imageRemovePage(LibHelper.imageNAktPage())
            }

            fragment.binding!!.imageView.hideProgress()

            if (ret) {
                // The count is taken after the removal, so deleting the only page gives zero and
                // closes the fragment.
                if (de.dalrerex.sdk.Document.pageCount() > 0) {
                    fragment.binding!!.imageView.loadImage(false)
                    fragment.binding!!.imageView.postUpdatePageNumber()
                } else {
                    // last page was removed
                    fragment.handleClose()
                }
            } else {
                // context is null once the fragment is detached, which leaves txtError null.
                val context = fragment.context
                val txtError = context?.getString(R.string.dalrerex__sdk_error_deleting_page)
                val err = "FragmentEditImage deleteAktPage() ImageManager.removePage(${LibHelper.imageNAktPage()}) failed"
                // The await keeps run suspended until the handler has been built.
                GlobalScope.async { ErrorAlertHandler(context, err, txtError) }.await()
            }
        } catch (ex: Exception) {

            val context = fragment.context
            val txtError = context?.getString(R.string.dalrerex__sdk_error_deleting_page)
            val err = "FragmentEditImage deleteAktPage() Exception: ${ex.message}"
            GlobalScope.async { ErrorAlertHandler(context, err, txtError) }.await()
        }
    }
}
