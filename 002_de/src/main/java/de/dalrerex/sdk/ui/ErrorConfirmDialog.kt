/*
 * Shows a modal error dialog with OK and Cancel buttons and lets a coroutine wait for the answer.
 * confirm posts the dialog to the UI thread of the Activity found behind the context. It then
 * polls a shared flag every 100 ms until a button handler sets it.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

object ErrorConfirmDialog {

    /**
     * Returns true for the positive button and false for Cancel. Throws if no Activity is found in
     * the context chain.
     */
    suspend fun confirm(context: Context, message: String): Boolean {
        Logger.info(message)

        val result = Ref.BooleanRef()
        val finished = Ref.BooleanRef()

        context.findActivity()!!.runOnUiThread {
            showErrorDialog(context, message, "", result, finished)
        }

        while (!finished.element) {
            delay(100)
        }
        return result.element
    }

    private fun showErrorDialog(
        context: Context, message: String, btnText: String, result: Ref.BooleanRef, finished: Ref.BooleanRef
    ) {
        MaterialAlertDialogBuilder(
            context.findActivity()!!, R.style.Dalrerex__SDK_AlertDialogTheme
        ).setTitle(context.getString(de.dalrerex.sdk.R.string.dalrerex__sdk_error))
            .setMessage(message)
            .setPositiveButton(
                btnText.ifEmpty { context.getString(de.dalrerex.sdk.R.string.dalrerex__sdk_ok) }) { _, _ ->
                result.element = true
                finished.element = true
            }.setNegativeButton(context.getString(de.dalrerex.sdk.R.string.dalrerex__sdk_cancel)) { _, _ ->
                result.element = false
                finished.element = true
            }.setCancelable(false).create().apply {
                show()

                // When a primary colour is configured, both buttons are tinted with it after show,
                // once the buttons exist.
                ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                    context.resolveThemeColor(
                        it
                    ).let { color ->
                        getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
                        getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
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
