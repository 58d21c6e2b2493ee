/*
 * Moves the library to the given page, then reloads the view's image, awaiting an error alert when
 * either step fails.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

// returns whether the page switch succeeded; a failed image load only shows an error
suspend fun goToPageLoadCoroutine(pageNumber: Int, imageView: SubsampleImageView) : Boolean {
    val pageSwitched = LibHelper.imageGoToPage(pageNumber, false)
    if(!pageSwitched) {
        GlobalScope.async { ErrorAlertHandler(imageView.context, "SubsampleImageView goToPage($pageNumber) failed", imageView.context.getString(R.string.dalrerex__sdk_error_loading_page)) }.await()
    } else {
        // When called from goToPageCoroutine, this reload runs on Dispatchers.Default, not on the
        // main thread.
        if(!imageView.loadImage(false)) {
            GlobalScope.async { ErrorAlertHandler(imageView.context, "SubsampleImageView goToPage($pageNumber) loadImage() failed", imageView.context.getString(R.string.dalrerex__sdk_error_loading_page)) }.await()
        }
    }
    return pageSwitched
}
