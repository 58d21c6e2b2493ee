package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

internal object AlertHandler {

    /**
     * Walks the chain of base contexts until an activity is found.
     */
    fun Context.activity(): Activity? {
        // Returns null once the chain reaches a context that is not a ContextWrapper without
        // passing an activity.
        var context: Context? = this
        while (context is ContextWrapper) {
            // An activity is itself a ContextWrapper, so it is checked before unwrapping.
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /**
     * Shows an error message in an alert and copies the message to the logger.
     * Action is blocked as long the error message is shown.
     *
     * @param context Context used to retrieve the string data and to find the activity.
     * @param message message shown in the alert
     * @param debugMessage message written to the log, the shown message is logged if it is empty.
     */
    internal suspend fun showError(
        context: Context?,
        message: String?,
        debugMessage: String
    ): Boolean = GlobalScope.async {
        (if (debugMessage.isEmpty()) message else debugMessage)?.let {
            // The debug message takes precedence; nothing is logged when it is empty and message
            // is null.
            Logger.error(it)
        }
        // No alert can be shown without a context, so false is returned at once.
        if (context == null) {
            Logger.error("AlertHandler showError context is null")
            return@async false
        }

        // Cleared by the button or by a failed show; the coroutine polls it until then.
        var waiting = true

        // Throws if the context chain holds no activity.
        context.activity()!!.runOnUiThread {
            val alert = MaterialAlertDialogBuilder(context.activity()!!, R.style.AlertDialogTheme)
                .setTitle(context.getString(de.dalrerex.sdk.R.string.error))
                .setMessage(message)
                .setPositiveButton(context.getString(de.dalrerex.sdk.R.string.ok)) { _, _ ->
                    waiting = false
                }
                .setCancelable(false)
                .create()

            try {
                alert.show()
            } catch (e: Exception) {
                Logger.error("AlertHandler showError exception: ${e.message}")
                // Clearing the flag keeps the poll loop from waiting on a dialog that never
                // appeared.
                waiting = false
            }

            // Dialog buttons exist only after show, so the color is applied afterwards.
            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(Extensions.getDalrerexColor(context, it))
            }
        }

        // Wait until user presses button
        while (waiting) {
            // Polls every 100 ms; the result is always false.
            delay(100)
        }
        return@async false
    }.await()

    /**
     * Blocks the calling thread until the alert is closed; on the main thread the posted alert
     * could never run.
     */
    internal fun showErrorBlocking(
        context: Context?,
        message: String?,
        debugMessage: String,
    ): Boolean {
        return runBlocking {
            showError(context, message, debugMessage)
        }
    }

    /**
     * Shows a question in an alert and copies the message to the logger.
     * Action is blocked as long the question is shown.
     *
     * @param context Context used to retrieve the string data and to find the activity.
     * @param message message shown in the alert and written to the log
     * @param positiveButton text of the positive button, the ok text is used if it is empty
     * @return true if the positive button was pressed
     */
    internal suspend fun showQuestion(
        context: Context,
        message: String,
        positiveButton: String = ""
    ): Boolean =
        GlobalScope.async {
            Logger.info(message)
            var waiting = true
            // Stays false unless the positive button is pressed.
            var answer = false

            context.activity()!!.runOnUiThread {
                val alert =
                    MaterialAlertDialogBuilder(context.activity()!!, R.style.AlertDialogTheme)
                        .setTitle(context.getString(de.dalrerex.sdk.R.string.error))
                        .setMessage(message)
                        .setPositiveButton(positiveButton.ifEmpty { context.getString(de.dalrerex.sdk.R.string.ok) }) { _, _ ->
                            waiting = false
                            answer = true
                        }
                        .setNegativeButton(context.getString(de.dalrerex.sdk.R.string.cancel)) { _, _ ->
                            waiting = false
                            answer = false
                        }
                        .setCancelable(false)
                        .create()
                alert.show()
                ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                    val color = Extensions.getDalrerexColor(context, it)
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color)
                }
            }

            // Wait until user presses button
            while (waiting) {
                delay(100)
            }
            return@async answer
        }.await()
}
