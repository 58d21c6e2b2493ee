/*
 * Applies a filter to the current image and then reloads it into the fragment's image view, all
 * inside a progress indicator. The work runs off the main thread. If the conversion fails, an
 * error alert is shown and the reload is skipped. If the reload fails, an alert is shown as well.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * A filterIndex (EnFilter ordinal) of -1 selects ImageManager.defaultFilterIndex.
 */
suspend fun ImageLoadCoroutine(filterIndex : Int, fragment : FilterFragment) {
    fragment.binding!!.imageView.showProgress()
    withContext(Dispatchers.Default) {
        if (!LibHelper.imageConvert(if (filterIndex == -1) ImageManager.defaultFilterIndex else filterIndex)) {
            val activity = fragment.requireActivity()
            val message = fragment.getString(R.string.dalrerex__sdk_error_loading_page)
            val log = "FragmentFilter convertAktImage($filterIndex) failed"
            // Awaiting makes this coroutine wait until ErrorAlertHandler returns before going on.
            GlobalScope.async {
                ErrorAlertHandler(
                    activity,
                    log,
                    message)
            }.await()

            // Leaving here skips the image reload, but the progress indicator below is still
            // hidden.
            return@withContext
        }
        if(!fragment.binding!!.imageView.loadImage(false)) {
            val activity = fragment.requireActivity()
            val message = fragment.getString(R.string.dalrerex__sdk_error_loading_page)
            val log = "FragmentFilter loadFilter() imageView.loadImage() failed"
            GlobalScope.async {
                ErrorAlertHandler(
                    activity,
                    log,
                    message)
            }.await()
        }
    }
    fragment.binding!!.imageView.hideProgress()
}
