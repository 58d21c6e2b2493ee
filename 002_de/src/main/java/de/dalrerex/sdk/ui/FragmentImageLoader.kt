/*
 * Checks the fragment every 100 ms until sessionFlag is cleared. Then, unless importFailed is set,
 * it shows progress and loads the current page into the image view on a background dispatcher. A
 * failed load raises an error alert, and any exception is logged.
 */
package de.dalrerex.sdk.ui

import CyvaBex.barcode.ExceptionLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits while the session flag is set, then loads the current page into the image view
internal class FragmentImageLoader(private val editFragment: EditImageFragment) {

    suspend fun loadImage() {
        try {
            while (true) {
                if (!editFragment.sessionFlag) {
                    // If the import failed, the method returns without loading anything and skips
                    // hideProgress, since progress was never shown on this path.
                    if (!editFragment.importFailed) {
                        editFragment.binding!!.imageView.showProgress()
                        withContext(Dispatchers.Default) {
                            // A false result from loadImage(true) shows an alert, and the load
                            // waits for that alert's creation before the loop breaks.
                            if (!editFragment.binding!!.imageView.loadImage(true))
                                GlobalScope.async {
                                    ErrorAlertHandler(
                                        editFragment.requireActivity(),
                                        "FragmentEditImage loadImage() failed",
                                        editFragment.context?.getString(R.string.dalrerex__sdk_error_loading_page)
                                    )
                                }.await()
                        }
                        break
                    } else return
                }
                delay(100)
            }
            // This line is reached only through the break after a load attempt, whether or not
            // that attempt succeeded.
            editFragment.binding!!.imageView.hideProgress()
        } catch (e: Exception) {
            ExceptionLogger.logError("FragmentEditImage loadImage() Exception: ", e, de.dalrerex.sdk.ui.Logger)
        }
    }
}
