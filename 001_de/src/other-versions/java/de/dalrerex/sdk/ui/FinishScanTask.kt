/*
 * Finishes a scan session. It flags the fragment as navigating, then waits on a background
 * coroutine for batch processing to drain while a delayed progress dialog is shown, and reports
 * any batch errors. Next it navigates: it pops back when importing is hidden or pages are being
 * added, and opens page editing when editing is allowed or the finish came from the menu.
 * Otherwise it cancels the activity on errors or delivers the result, through document analysis
 * for photo payment. Any exception hides the dialog, shows an error and unlocks the fragment.
 */
package de.dalrerex.sdk.ui

import androidx.appcompat.app.AppCompatActivity
import de.dalrerex.sdk.DalrerexSDK
import CyvaBex.scanjobs.BatchWaitTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

class FinishScanTask(private val fragment: ScanFragment, private val fromMenu: Boolean) {

    private var progressDialog: ProgressDialogHelper? = null

    suspend fun run() {
        try {
            fragment.isNavigating = true
            ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE

            fragment.setFinishEnabled(false)
            fragment.polygonDrawable!!.clear()

            progressDialog = ProgressDialogHelper(
                fragment.requireActivity(),
                ActivityDalrerex.documentScannerConfiguration.textConfig.textScanProgress,
                true
            )
            progressDialog!!.showDelayed(fragment.requireActivity(),100L)
            val job = GlobalScope.async { BatchWaitTask().run() }
            // Awaiting suspends this coroutine until BatchWaitTask returns, so the code below sees
            // a drained or inactive batch.
            job.await()
            progressDialog!!.hide2(fragment.requireActivity())
            if(BatchState.errorCount>0) {
                val icontext = fragment.context
                // The error count both selects the plural form and fills the format argument, e.g.
                // 1 picks the singular form showing 1.
                var sTitle = DalrerexSDK.context!!.resources.getQuantityString(R.plurals.error_batchscan_with_count, BatchState.errorCount, BatchState.errorCount)
                val sMessage = "FragmentScan finishScan() WorkerBatch had ${BatchState.errorCount} errors"
                progressDialog = null
                // Awaits the error display before any navigation starts.
                GlobalScope.async { ShowErrorCoroutine( icontext, sMessage, sTitle) }.await()
            }
            fragment.setFinishEnabled(true)
            if (fragment.hideImportButton  ||  fragment.addPageMode) {
                fragment.parentFragmentManager.popBackStack()
            }
            else {
                val config = ActivityDalrerex.documentScannerConfiguration
                if (config.allowPageEditing || fromMenu) {
                    val fm = fragment.parentFragmentManager
                    fm.beginTransaction().apply {
                        setReorderingAllowed(true)
                        replace(R.id.fragment_container_view, DocumentScanFragment::class.java, null, null)
                        addToBackStack(null)
                    }.commit()
                }
                else {
                    if (BatchState.errorCount > 0) {
                        val ad = fragment.requireActivity() as ActivityDalrerex
                        ad.setResult(AppCompatActivity.RESULT_CANCELED)
                        ad.finish()
                    }
                    else {
                        if (ActivityDalrerex.isPhotoPayment) {
                            val activity = fragment.requireActivity() as ActivityDalrerex
                            val coroutineScope = MainScope()
                            coroutineScope.launch { DocumentAnalysisTask(activity,null).run() }
                        }
                        else (fragment.requireActivity() as ActivityDalrerex).finishWithResult()
                        }
                    }
                }
            // Reset only on the success path, after the branch at 309 has read it; the catch
            // branch leaves the count unchanged.
            BatchState.errorCount = 0
        } catch (ex: Exception) {
            val icontext = fragment.context
            var sTitle = fragment.context?.resources?.getString(R.string.error_loading_page)
            fragment.activity?.let { progressDialog?.hide2(it) }
            progressDialog = null
            GlobalScope.async { ShowErrorCoroutine( icontext, "FragmentScan finishScan Exception: ${ex.message}", sTitle) }.await()
            // Clears the navigating flag and re-enables finish so the user can retry; the success
            // path leaves isNavigating set.
            fragment.isNavigating = false
            fragment.setFinishEnabled(true)
        }
    }
}
