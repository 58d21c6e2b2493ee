/*
 * Runs a document analysis for an activity and routes the outcome. analyze optionally shows a
 * progress dialog, then runs loadPdf on the IO dispatcher. loadPdf looks up the reader class by
 * name at runtime, calls its static loadFile and analyze methods, and stores the returned string
 * in activity.lastAnalyzeData. Every failure hides the progress and suspends until the error
 * dialog is dismissed. Back on the caller's context, analyze either finishes the activity with the
 * analysis or pushes the empty-result fragment, so it must be called from a coroutine whose
 * context can touch the UI.
 */
package de.dalrerex.sdk.ui

import android.net.Uri
import androidx.fragment.app.commit
import de.dalrerex.sdk.ui.photopayment.FragmentPhotoPaymentEmptyResult
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class DocumentAnalysisTask(private val uri: Uri?, private val activity: ActivityDalrerex, private val showPlaceholder: Boolean) {
    private val errorPrefix = "ActivityDalrerex analyzer loading pdf failed for uri: "
    /**
     * Needs ActivityDalrerex.documentScannerConfiguration to be set before it runs; the progress,
     * result check and fragment commit all read it from there.
     */
    suspend fun analyze() {
        var progress: ProgressDialog? = null

        // The "open with" screen shows its own progress bar over the preview placeholder.
        if (!showPlaceholder) {
            val progressText = ActivityDalrerex.documentScannerConfiguration.textConfig.textScanProgress
            progress = ProgressDialog(activity, progressText, indeterminate = true).also {
                it.showDelayed(activity, 200L)
            }
        }

        // Loading and analysis block, so they run off the caller's dispatcher. The progress is
        // hidden again after the block returns, even if loadPdf already hid it on a failure.
        withContext(Dispatchers.IO) {
            loadPdf(progress)
        }
        progress?.hide(activity)

        // any of the lowest three result flags set: finish with the analysis (a null argument
        // gives lastAnalyzeData)
        if (activity.lastAnalyzeData?.let { LibHelper.checkAnalyzeResultValid(it) }
                ?.let { errorCode -> errorCode >= 0 && (errorCode and 7) != 0 } == true) {
            activity.finishWithAnalyzeData(null)
            return
        }

        // Reached when there is no analysis or none of the three flags is set; a configured
        // empty-result screen is pushed onto the back stack, otherwise the activity finishes with
        // whatever lastAnalyzeData holds.
        if ((ActivityDalrerex.documentScannerConfiguration as PhotoPaymentConfiguration).emptyResultScreen != null) {
            activity.supportFragmentManager.commit {
                setReorderingAllowed(true)
                replace(R.id.fragment_container_view, FragmentPhotoPaymentEmptyResult::class.java, null)
                addToBackStack(null)
            }
        } else {
            activity.finishWithAnalyzeData(null)
        }
    }
    /**
     * invoke(null, ...) calls static methods on the reader class. A null uri skips loading and
     * goes straight to analyze.
     */
    private suspend fun loadPdf(progress: ProgressDialog?) {
        try {
            val readerClass = Class.forName("de.dalrerex.sdk.dataextraction.DocumentDataReader")
            if (uri != null) {
                uri.let {
                    val loadFileMethod = readerClass.getMethod("loadFile", Uri::class.java)
                    // Only an explicit false aborts; a null or non-Boolean return still proceeds
                    // to analyze.
                    val loadSuccess = loadFileMethod.invoke(null, it) as? Boolean
                    if (loadSuccess == false) {
                        progress?.hide(activity)
                        // Awaiting keeps this coroutine suspended until the user presses OK,
                        // because showError polls until then.
                        GlobalScope.async {
                            ErrorAlertHandler.showError(
                                activity,
                                "$errorPrefix$uri",
                                activity.getString(R.string.dalrerex__sdk_error_import_pdf)
                            )
                        }.await()
                        return
                    }
                }
            }
            // A non-String return is stored as null. Any failure path leaves the previous
            // lastAnalyzeData untouched.
            activity.lastAnalyzeData = readerClass.getMethod("analyze").invoke(null) as? String
        } catch (e: ClassNotFoundException) {
            progress?.hide(activity)
            GlobalScope.async {
                ErrorAlertHandler.showError(
                    activity, e.toString(),
                    activity.getString(R.string.dalrerex__sdk_error_analyzing_document)
                )
            }.await()
        } catch (e: NoSuchMethodException) {
            progress?.hide(activity)
            GlobalScope.async {
                ErrorAlertHandler.showError(
                    activity, e.toString(),
                    activity.getString(R.string.dalrerex__sdk_error_analyzing_document)
                )
            }.await()
        } catch (e: Exception) {
            progress?.hide(activity)
            GlobalScope.async {
                ErrorAlertHandler.showError( activity, e.toString(),
                        activity.getString(R.string.dalrerex__sdk_error_analyzing_document)
                )
            }.await()
        }
    }
}
