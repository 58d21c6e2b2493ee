/*
 * Shows a PDF import error alert through ErrorAlertHandler with the fragment's context, the
 * localized message and a log line holding the exception, then suspends until that async job
 * completes.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ShowPdfErrorLambda(private val scanFragment: ScanFragment, private val exception: Exception) {
    suspend operator fun invoke() {
        val context = scanFragment.context
        val errorMessage = scanFragment.getString(R.string.dalrerex__sdk_error_import_pdf)
        val log = "FragmentScan pickPDF pdfGetGiroCodeOrAnalyze had an exeption: $exception"
        GlobalScope.async {
            ErrorAlertHandler.invoke(
                context,
                log,
                errorMessage
            )
        }.await()
    }
}
