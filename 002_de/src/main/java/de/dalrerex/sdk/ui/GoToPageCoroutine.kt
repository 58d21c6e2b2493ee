/*
 * Switches the image view to another page while its progress indicator shows, running the load on
 * a background dispatcher and raising an error alert on any exception.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun SubsampleImageView.goToPageCoroutine(pageNumber: Int) {
    var result = false
    try {
        mProgressIndicator.show()

        withContext(Dispatchers.Default) {
            // in non-UI thread
            result = goToPageLoadCoroutine(pageNumber, this@goToPageCoroutine)
        }
        // The page number refresh runs whenever the switch itself succeeded, even if the image
        // reload failed.
        if (result) {
            postUpdatePageNumber()
        }

        mProgressIndicator.hide()
    } catch(e: Exception) {
        mProgressIndicator.hide()
        GlobalScope.async { ErrorAlertHandler(context, "SubsampleImageView goToPage($pageNumber) Exception: ${e.message}", context.getString(R.string.dalrerex__sdk_error_loading_page)) }.await()
    }
}
