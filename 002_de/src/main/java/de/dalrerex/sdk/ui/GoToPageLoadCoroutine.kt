package de.dalrerex.sdk.ui

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

// returns whether the page switch succeeded; a failed image load only shows an error
suspend fun goToPageLoadCoroutine(pageNumber: Int, thisView: SubsampleImageView) : Boolean {
    // false means the library did not switch pages, so no image is loaded.
    val noCancel = LibHelper.imageGoToPage(pageNumber, false)
    if(!noCancel) {
        // await suspends until the alert handler has been created.
        GlobalScope.async { ErrorAlertHandler(thisView.context, "SubsampleImageView goToPage($pageNumber) failed", thisView.context.getString(R.string.dalrerex__sdk_error_loading_page)) }.await()
    } else {
        if(!thisView.loadImage(false)) {
            GlobalScope.async { ErrorAlertHandler(thisView.context, "SubsampleImageView goToPage($pageNumber) loadImage() failed", thisView.context.getString(R.string.dalrerex__sdk_error_loading_page)) }.await()
        }
    }
    // Reflects only the page switch, not whether loadImage2 succeeded.
    return noCancel
}
