/*
 * Leaves the page reordering screen once every page has been deleted: a camera session pops the
 * whole fragment back stack, and any other source cancels and finishes the hosting activity. Any
 * exception is only logged.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import androidx.fragment.app.FragmentManager
import CyvaBex.barcode.ExceptionLogger

class AllPagesDeletedHandler(
    private val fragment: ReorderPagesFragment
) {
    fun onAllPagesDeleted() {
        try {
            if (ActivityDalrerex.documentScannerConfiguration.source == Source.CAMERA) {
                // A null name with the inclusive flag removes every entry on the back stack.
                fragment.parentFragmentManager.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            } else {
                val activity = fragment.requireActivity() as ActivityDalrerex
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
        } catch (e: Exception) {
            ExceptionLogger.logError(
                "FragmentReorderPages onAllPagesDeleted got Exception: ",
                e,
                Logger
            )
        }
    }
}
