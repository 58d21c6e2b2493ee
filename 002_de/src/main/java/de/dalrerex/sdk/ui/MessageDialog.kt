/*
 * Shows an untitled modal message with a single button labelled Get Trial License. It suspends the
 * caller until that button is pressed, polling a shared flag every 100 ms while the dialog runs on
 * the UI thread.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

object MessageDialog {

    /**
     * Throws if the context chain holds no Activity. The dialog is not cancelable, so pressing the
     * button is the only way the wait ends.
     */
    suspend fun showMessage(context: Context, message: String) {
        Logger.info(message)
        val finished = Ref.BooleanRef()

        context.findActivity()!!.runOnUiThread {
            showMessageDialog(
                context, "", message, "Get Trial License", finished
            )
        }
        while (!finished.element) {
            delay(100)
        }
    }

    private fun showMessageDialog(
        context: Context,
        title: String,
        message: String,
        btnText: String,
        finished: Ref.BooleanRef
    ) {
        MaterialAlertDialogBuilder(
            context.findActivity()!!, R.style.Dalrerex__SDK_AlertDialogTheme
        ).setTitle(title).setMessage(message).setPositiveButton(
            btnText.ifEmpty { context.getString(de.dalrerex.sdk.R.string.dalrerex__sdk_ok) }) { _, _ ->
            finished.element = true
        }.setCancelable(false).create().apply {
            show()

            // Only the positive button exists here, so it alone is tinted with the configured
            // primary colour.
            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                context.resolveThemeColor(
                    it
                ).let { color ->
                    (getButton(AlertDialog.BUTTON_POSITIVE) as TextView).setTextColor(color)
                }
            }
        }
    }

    // walks up the ContextWrapper chain until an Activity is found
    private fun Context.findActivity(): Activity? {
        var current: Context? = this
        while (current != null) {
            if (current is Activity) {
                return current
            }
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }
}
