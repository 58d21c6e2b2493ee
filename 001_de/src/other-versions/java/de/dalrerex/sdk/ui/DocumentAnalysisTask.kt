/*
 * Runs a document analysis behind a progress dialog, then either finishes the activity with a
 * result or opens an empty-result screen. run shows the dialog and runs PdfLoadTask on
 * Dispatchers.IO. PdfLoadTask fills activity.analyzeData from a reader class loaded by reflection,
 * and run reads that value once the task returns. On any load or analysis failure, PdfLoadTask
 * hides the dialog, waits for showAnalysisError and returns without setting analyzeData. run then
 * judges whatever value analyzeData already held.
 */
package de.dalrerex.sdk.ui

import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit

import de.dalrerex.sdk.ui.photopayment.FragmentPhotoPaymentEmptyResult
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration

import java.lang.reflect.Method

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class DocumentAnalysisTask(private val activity : ActivityDalrerex, private val uri:Uri?) {

     suspend fun run(){
        val progressDialog = ProgressDialogHelper(activity,ActivityDalrerex.documentScannerConfiguration.textConfig.textScanProgress, true)
         progressDialog.showDelayed(activity,200)
         withContext(Dispatchers.IO) {
                val pdfLoadTask = PdfLoadTask(uri, progressDialog, activity)
                pdfLoadTask.run()
         }
        // Runs even when PdfLoadTask already hid the dialog after a failure, so hide may be called
        // twice.
        progressDialog.hide(activity)
        var finishedWithResult = false
        activity.analyzeData?.let {
            val result = LibHelper.checkAnalyzeResultValid(it)
            // any of the lowest three result bits marks usable extracted data
            if (result >= 0) {
                // Example: a result of 4 gives 4 and 7 = 4, so the activity finishes. A result of
                // 8 gives 0, and a negative value skips this check, so both fall through to the
                // empty-result path.
                if ((result and 7) != 0)  {
                    activity.finishWithResult()
                    finishedWithResult = true
                }
            }
        }
        if (!finishedWithResult) {
            if ((ActivityDalrerex.documentScannerConfiguration as PhotoPaymentConfiguration).emptyResultScreen != null) {
                (activity as AppCompatActivity).supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    // The fragment gets no arguments, and adding the transaction to the back stack
                    // lets back navigation return to the previous screen.
                    replace(R.id.fragment_container_view, FragmentPhotoPaymentEmptyResult::class.java, null)
                    addToBackStack(null)
                }
            } else {
                // With no empty-result screen configured, the activity finishes even when no
                // usable data was found.
                activity.finishWithResult()
            }
        }
    }
     class PdfLoadTask(private val uri: Uri?, private val progressDialog: ProgressDialogHelper, private val activity : ActivityDalrerex) {
        suspend fun  run() {
            try {
                val dataReaderClass =
                    Class.forName("de.dalrerex.sdk.dataextraction.DocumentDataReader")
                // A null uri skips loadFile, but analyze is still called.
                uri?.let { uri ->
                    val method = dataReaderClass.getMethod("loadFile", Uri::class.java)
                    // The null receiver makes this a static call. A null or non-Boolean return is
                    // not false, so analysis continues.
                    val result = method.invoke(null, uri) as? Boolean
                    if (result == false) {
                        progressDialog.hide(activity)

                        val errorMessage = activity.getString(R.string.error_import_pdf)
                        val errorData = "ActivityDalrerex analyzer loading pdf failed for uri: $uri"
                        GlobalScope.async {
                            activity.showAnalysisError(
                                activity,
                                errorData,
                                errorMessage
                            )
                        }.await()
                        // Returning here skips analyze, so analyzeData keeps its earlier value.
                        return //stop
                    }
                }
                val method: Method =
                    dataReaderClass.getMethod("analyze")

                val value = method.invoke(null)
                // A non-String return stores null.
                activity.analyzeData = value as? String
            } catch (e: ClassNotFoundException) {
                progressDialog.hide(activity )
                val error = activity.getString(R.string.error_analyzing_document)
                GlobalScope.async { activity.showAnalysisError(activity, e.toString(), error) }.await()
            } catch (e: NoSuchMethodException) {
                progressDialog.hide(activity)
                val error = activity.getString(R.string.error_analyzing_document)
                GlobalScope.async { activity.showAnalysisError(activity, e.toString(), error) }.await()
            } catch (e: Exception) {
                progressDialog.hide(activity)
                val error = activity.getString(R.string.error_analyzing_document)
                GlobalScope.async { activity.showAnalysisError(activity, e.toString(), error) }.await()
            }
        }
    }
}
