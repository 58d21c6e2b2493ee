/*
 * Logs an error and shows a non-cancelable alert with a single OK button, suspending the caller
 * until that button is pressed. showError finds the hosting Activity by unwrapping
 * ContextWrappers, builds and shows the dialog on the UI thread, then polls a local flag every 100
 * ms; the button click or a failure to show sets it. The invoke operator lets callers write
 * ErrorAlertHandler(context, log, message). It falls back to the log message when no dialog text
 * is given.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.delay

internal class ErrorAlertHandler {
    companion object {
        suspend operator fun invoke(context: Context?, logMessage: String, dialogMessage: String?): Boolean =
            showError(context, logMessage, dialogMessage ?: logMessage)

        /**
         * Returns false on every path, including after the user presses OK.
         */
        suspend fun showError(context: Context?, logMessage: String, dialogMessage: String):Boolean {
            // The dialog message replaces an empty log message for logging only. The dialog always
            // shows dialogMessage.
            val errorMessage: String = logMessage.ifEmpty { dialogMessage }
            Logger.error(errorMessage)
            if (context == null) {
                Logger.error("AlertHandler showError context is null")
                return false
            }
            // Written on the UI thread by the click handler and read by the polling loop below in
            // the calling coroutine.
            var callBackAnswerReceived = false
            val activityContext = context.findActivity()!!
            activityContext.runOnUiThread {
                val alertDialog = MaterialAlertDialogBuilder(
                    context.findActivity()!!, R.style.Dalrerex__SDK_AlertDialogTheme
                )
                    .setTitle(context.getString(de.dalrerex.sdk.R.string.dalrerex__sdk_error))
                    .setMessage(dialogMessage)
                    .setPositiveButton(
                        context.getString(de.dalrerex.sdk.R.string.dalrerex__sdk_ok)
                    ) { _, _ ->
                        callBackAnswerReceived = true
                    }
                    .setCancelable(false)
                    .create()
                try {
                    alertDialog.show()
                } catch (e: Exception) {
                    CyvaBex.barcode.ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("AlertHandler showError exception: "), Logger)
                    // Setting the flag when show fails lets the polling loop end instead of
                    // waiting for a click that can never come.
                    callBackAnswerReceived = true
                }

                // The OK button is only recolored when a primary color is configured;
                // resolveThemeColor converts the value into a color.
                val colorPrimary = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary

                if(colorPrimary != null)
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.resolveThemeColor(colorPrimary))
            }

            // delay suspends rather than blocks, so the UI thread stays free to deliver the click.
            // A dismissal after 1.25 s ends the loop within about 100 ms of it.
            while (!callBackAnswerReceived) {
                delay(100)
            }

            return false
        }

        // walks the ContextWrapper chain up to the hosting activity
        private inline fun Context.findActivity(): Activity? {
            var currentContext: Context = this
            while (true) {
                if (currentContext is Activity) return currentContext
                currentContext = (currentContext as? ContextWrapper)?.baseContext ?: return null
            }
        }

    }
}
