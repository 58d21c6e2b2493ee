/*
 * Finishes a scan in two phases. The first phase marks the fragment as finishing, disables the
 * finish button, clears the polygon overlay, shows a progress dialog and suspends until
 * BatchPollLoop has run. If WorkerBatch reports errors, it shows an alert with the count. The
 * second phase navigates. A first scan without page editing either ends the activity or starts the
 * preview job, a first scan with page editing opens EditImageFragment, and a rescan or added page
 * pops the back stack. A failure in either phase shows an error alert, clears isFinishing and
 * re-enables the finish button; a first-phase failure returns before any navigation.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import CyvaBex.barcode.BatchPollLoop
import de.dalrerex.sdk.DalrerexSDK
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Finishes a scan: processes the captured batch, reports batch errors and then
 * either returns the result, opens page editing or goes back.
 */
class FinishScanLambda(private val scanFragment: ScanFragment, private val openPageEditing: Boolean) {
    suspend operator fun invoke() {
        var log = "FragmentScan finishScan() WorkerBatch had "
        var progressDialog: ProgressDialog? = null
        try {
            // The flag is raised before any step that can throw, so both catch blocks have a set
            // flag to clear.
            scanFragment.isFinishing = true

            ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE

            scanFragment.setFinishEnabled(false)

            // A null overlay throws here, and the catch below turns that into an error alert.
            scanFragment.polygonOverlay!!.clear()

            progressDialog = ProgressDialog(scanFragment.requireActivity(), ActivityDalrerex.documentScannerConfiguration.textConfig.textScanProgress, true)
            progressDialog.showDelayed(scanFragment.requireActivity(), 100)

            // Suspends until the batch loop finishes; the progress dialog stays up for that whole
            // time.
            GlobalScope.async { BatchPollLoop() }.await()

            progressDialog.hide2(scanFragment.requireActivity())
            if (WorkerBatch.getErrorCount() > 0) {
                val context = scanFragment.context
                // The count both selects the plural form and fills the message, e.g. 3 errors
                // gives the plural text with 3 in it.
                val errorMessagePrefix =
                    DalrerexSDK.context.resources.getQuantityString(
                        R.plurals.dalrerex__sdk_error_batchscan_with_count,
                        WorkerBatch.getErrorCount(),
                        WorkerBatch.getErrorCount()
                    )


                log += "${WorkerBatch.getErrorCount()} errors"
                GlobalScope.async {
                    // Awaited so the alert is handled before the navigation phase starts.
                    ErrorAlertHandler.invoke(context, log, errorMessagePrefix)
                }.await()
            }

        } catch (e: Exception) {
            val context = scanFragment.context
            // progressDialog is still null if the exception came before it was created, and the
            // dialog is hidden only while an activity is attached.
            scanFragment.activity?.let { progressDialog?.hide2(it) }
            val errorMessage = scanFragment.context?.resources?.getString(R.string.dalrerex__sdk_error_loading_page)
            GlobalScope.async {
                ErrorAlertHandler.invoke(context, "FragmentScan finishScan Exception: ${e.message}", errorMessage)
            }.await()
            scanFragment.isFinishing = false
            scanFragment.setFinishEnabled(true)
            // Leaves the user on the scan screen with finishing enabled again, so the scan can be
            // finished again.
            return
        }

        try {
            scanFragment.setFinishEnabled(true)

            if (!scanFragment.isRescan && !scanFragment.isAddPage) {
                // Without page editing the scan is completed right away
                if (!ActivityDalrerex.documentScannerConfiguration.allowPageEditing && !openPageEditing) {
                    // The error count is reset only at the end of this block, so it still matches
                    // the count reported above.
                    if (WorkerBatch.getErrorCount() <= 0) {
                        if(ActivityDalrerex.isPhotoPayment)
                            (scanFragment.requireActivity() as ActivityDalrerex).startPreviewJob()
                        else
                            (scanFragment.requireActivity() as ActivityDalrerex).finishWithAnalyzeData(null)
                    } else {
                        (scanFragment.requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
                        (scanFragment.requireActivity() as ActivityDalrerex).finish()
                    }
                } else {
                    // Open page editing
                    val transaction = scanFragment.parentFragmentManager.beginTransaction()
                    transaction.setReorderingAllowed(true)
                    // Pushed onto the back stack, so Back from page editing returns to this scan
                    // screen.
                    transaction.replace(R.id.fragment_container_view, EditImageFragment::class.java, null, null)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            } else {
                scanFragment.parentFragmentManager.popBackStack()
            }
            // Reached only if navigation did not throw; after a navigation failure the error count
            // is kept.
            WorkerBatch.resetErrorCount()
        } catch (e: Exception) {
            val context = scanFragment.context
            val errorMessage = scanFragment.context?.resources?.getString(R.string.dalrerex__sdk_error_loading_page)
            GlobalScope.async {
                ErrorAlertHandler.invoke(
                    context,
                    "FragmentScan finishScan Exception: ${e.message}",
                    errorMessage
                )
            }.await()
            scanFragment.isFinishing = false
            scanFragment.setFinishEnabled(true)
        }
    }
}
