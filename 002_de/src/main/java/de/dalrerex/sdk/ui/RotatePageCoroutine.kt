/*
 * Rotates the current page by calling LibHelper.imageRotate(1), then reloads the image view. The
 * rotate button is disabled while this runs and re-enabled in finally on every path. Three
 * failures raise an alert: a failed rotation, a failed reload, or an exception. All three show the
 * same user-facing message, but each passes different log text.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// Rotates the current page and reloads it, disabling the rotate button meanwhile
internal class RotatePageCoroutine(private val editFragment: EditImageFragment) {

    suspend fun rotatePage() {
        val tag: String = "FragmentEditImage rotatePage() Exception: "
        try {
            editFragment.binding!!.rotateButton.isEnabled = false
            var rotateSuccess = false
            editFragment.binding!!.imageView.showProgress()
            // Both the rotation and the reload run on the Default dispatcher. rotateSuccess is
            // captured by the lambda and updated there.
            withContext(Dispatchers.Default) {
                rotateSuccess = LibHelper.imageRotate(1)
                if (rotateSuccess) {
                    // The reload happens only after a successful rotation; when rotation fails,
                    // the else branch reports it instead.
                    if (!editFragment.binding!!.imageView.loadImage(false)) GlobalScope.async {
                        ErrorAlertHandler(
                            editFragment.context,
                            "FragmentEditImage rotatePage() imageView.loadImage() returned false",
                            editFragment.context?.getString(R.string.dalrerex__sdk_error_rotating_page)
                        )
                    }.await()
                } else GlobalScope.async {
                    ErrorAlertHandler(
                        editFragment.context,
                        "FragmentEditImage rotatePage() ImageManager.rotatePage(1) returned false",
                        editFragment.context?.getString(R.string.dalrerex__sdk_error_rotating_page)
                    )
                }.await()
            }
            editFragment.binding!!.imageView.hideProgress()
        } catch (e: Exception) {
            // Safe calls are used here because the exception itself may have come from a null
            // binding.
            editFragment.binding?.imageView?.hideProgress()
            GlobalScope.async {
                ErrorAlertHandler(
                    editFragment.context,
                    (tag + e.message),
                    editFragment.context?.getString(R.string.dalrerex__sdk_error_rotating_page)
                )
            }.await()
        } finally {
            // Runs after both success and failure, so the button is enabled again after every
            // attempt.
            editFragment.binding!!.rotateButton.isEnabled = true
        }
    }
}
