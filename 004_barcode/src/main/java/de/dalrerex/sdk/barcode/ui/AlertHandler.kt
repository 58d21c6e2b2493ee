package de.dalrerex.sdk.barcode.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.dalrerex.sdk.barcode.utils.Logger
import de.dalrerex.sdk.dalrerex_sdk_barcode.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Every dialog is built on the UI thread of the Activity behind the given context, while the
 * caller waits in a coroutine.
 */
object AlertHandler {

    /**
     * Walks the chain of context wrappers until an Activity is found.
     * Returns null if there is none.
     */
    fun Context.activity(): Activity? {
        var context: Context? = this
        while (context != null) {
            if (context is Activity) return context
            // A context that is not a ContextWrapper gives null here, which ends the loop.
            context = (context as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * Shows an alert with the given message.
     * The user must click OK to continue.
     * The dialog is shown on the UI thread, the waiting does not block it.
     * Always returns false.
     */
    internal suspend fun showError(context: Context?, message: String?, debugMessage: String): Boolean =
        GlobalScope.async {
            (debugMessage.takeIf { it.isNotEmpty() } ?: message)?.let { Logger.error(it) }

            // With no context, no dialog is shown and false comes back at once, without waiting.
            if (context == null) {
                Logger.error("AlertHandler showError context is null")
                return@async false

            }

            // Set on the UI thread by the button or the catch block, and polled below. The loop
            // stops only through one of these paths.
            var done = false
            // Runs at once when already on the UI thread; otherwise the block is posted to it.
            context.activity()!!.runOnUiThread {
                val alertDialog = MaterialAlertDialogBuilder(context.activity()!!)
                    .setTitle(context.getString(R.string.error))
                    .setMessage(message)
                    .setPositiveButton(context.getString(android.R.string.ok)) { dialog, which ->
                        done = true
                    }
                    .setCancelable(false)
                    .create()
                try {
                    alertDialog.show()
                } catch (e: Exception) {
                    Logger.error("AlertHandler showError exception: ${e.message}")
                    // Without this, a dialog that failed to show would leave the loop below
                    // polling forever.
                    done = true
                }
            }

            while (!done) {
                // The poll interval means the call returns up to 100 ms after OK is tapped.
                delay(100)
            }
            return@async false
        }.await()

    /**
     * Shows an alert with the given message.
     * The user must click OK to continue.
     * Currently running on the same thread in which the function is called.
     * The run is blocking.
     */
    internal fun showErrorBlocking(context: Context?, message: String?, debugMessage: String): Boolean = runBlocking {
        // Blocks the calling thread until showError returns.
        showError(context, message, debugMessage)
    }

    /**
     * Shows an alert with the given message.
     * The user must click OK or Cancel.
     * The dialog is shown on the UI thread, the waiting does not block it.
     * Returns true if the user clicked OK.
     */
    internal suspend fun showQuestion(
        context: Context,
        message: String,
        positiveButton: String = ""
    ): Boolean =
        GlobalScope.async {
            Logger.info(message)

            var done = false
            // Stays false unless the positive button is pressed.
            var positivelyClose = false
            context.activity()!!.runOnUiThread {
                val alertDialog = MaterialAlertDialogBuilder(context.activity()!!)
                    .setTitle(context.getString(R.string.error))
                    .setMessage(message)
                    .setPositiveButton(positiveButton.takeIf { it.isNotEmpty() }
                        ?: context.getString(android.R.string.ok)) { dialog, which ->
                        positivelyClose = true
                        done = true
                    }
                    .setNegativeButton(context.getString(android.R.string.cancel)) { dialog, which ->
                        positivelyClose = false
                        done = true
                    }
                    .setCancelable(false)
                    .create()
                alertDialog.show()
            }

            while (!done) {
                delay(100)
            }
            return@async positivelyClose
        }.await()
}
