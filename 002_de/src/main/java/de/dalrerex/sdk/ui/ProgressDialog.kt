package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import CyvaBex.barcode.ExceptionMessageLogger

/**
 * Element for show a progress dialog during long tasks execution.
 *
 * @property[context] Context where show progress dialog.
 * @property[message] String to demonstrate on screen together progress bar.
 * @property[indeterminate] Boolean, if true progress bar will be show spinning animation instead of exact percentage progress.
 */
internal class ProgressDialog {
    /**
     * Starts false, so a delayed show fires unless hide2 has run first.
     */
    private var hidden = false
    private lateinit var mCircularProgressIndicator: CircularProgressIndicator
    private lateinit var mDialog: AlertDialog

    /**
     * The context must be an Activity, or the cast throws. On the UI thread the dialog is built at
     * once; from another thread the build is posted, and the lateinit fields stay unset until it
     * runs.
     */
    constructor(context: Context, message: String?, indeterminate: Boolean = true) {
        (context as Activity).runOnUiThread { buildDialog(context, message, this, indeterminate) }
    }

    fun showDelayed(context: Context, delay: Long) {
        // A delay of 0 shows immediately, without posting.
        if (delay == 0L) show2(context)
        else {
            // hidden is checked when the delay ends, not now, so a hide2 during the delay cancels
            // the show.
            Handler(Looper.getMainLooper()).postDelayed(
                { showIfNotHidden(this, context) }, delay
            )
        }
    }

    fun show2(context: Context) {
        (context as Activity).runOnUiThread { showDialog(this) }
    }

    fun hide2(context: Context) {

        (context as Activity).runOnUiThread { hideDialog(this) }
    }

    fun hide(context: Context) = hide2(context)

    /**
     * Method for setting progress bar when pass value.
     */
    fun setProgress(value: Int) {
        // The animated overload needs API 24 (N); older versions set the value without animation.
        // The indicator must already be built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) mCircularProgressIndicator.setProgress(
            value,
            true
        )
        else mCircularProgressIndicator.progress = value

    }

    private companion object {
        /**
         * Procedure for creating and set views in progressDialog.
         *
         * @property[progressDialog] ProgressDialog
         * @property[context] Context where progressdialog must be work.
         * @property[message]  that will be shown on the screen along with the progress bar.
         * @property[indeterminate] Boolean, if true progress bar will be show spinning animation instead of exact percentage progress.
         */
        fun buildDialog(
            context: Context, message: String?, progressDialog: ProgressDialog, indeterminate: Boolean
        ) {
            val builder = MaterialAlertDialogBuilder(context)
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dalrerex__sdk_progress_dialog, null)
            val messageTextView = dialogView.findViewById<TextView>(R.id.loading_msg)
            messageTextView.text = message
            progressDialog.mCircularProgressIndicator = dialogView.findViewById(R.id.loader)
            progressDialog.mCircularProgressIndicator.isIndeterminate = indeterminate

            if (ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary != null) {
                val colorPrimary = context.resolveThemeColor(ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary!!)
                progressDialog.mCircularProgressIndicator.setIndicatorColor(colorPrimary)
            }
            builder.setView(dialogView)
            // Back presses and outside taps cannot close the dialog; only hide2 does.
            builder.setCancelable(false)
            progressDialog.mDialog = builder.create()
        }

        /**
         * Procedure for checking if progressDialog is hidden and show she with context.
         *
         * @property[progressDialog] ProgressDialog.
         * @property[context] Context where progressDialog must show.
         */
        fun showIfNotHidden(progressDialog: ProgressDialog, context: Context) {
            if (!progressDialog.hidden) progressDialog.show2(context)
        }

        /**
         * Procedure for show progressDialog on the screen.
         *
         * @property[progressDialog] ProgressDialog that must show on the screen.
         */
        private fun showDialog(progressDialog: ProgressDialog) {
            // Reset before showing so a later hideDialog is not skipped by the early return.
            progressDialog.hidden = false
            // Exceptions from show() are logged, not rethrown; hidden stays false.
            try {
                progressDialog.mDialog.show()
            } catch (e: java.lang.Exception) {
                ExceptionMessageLogger.logExceptionMessage(
                    e, StringBuilder("ProgressDialog show() Exception: "), Logger
                )
            }
        }

        /**
         * Procedure for hide progressDialog from the screen.
         *
         * @property[progressDialog] ProgressDialog that must hide from the screen.
         */
        private fun hideDialog(progressDialog: ProgressDialog) {
            // Repeated hides do nothing.
            if (progressDialog.hidden) return
            try {
                // A dialog that never appeared, for example while a delayed show is pending, is
                // not dismissed, but it is still marked hidden below.
                if (progressDialog.mDialog.isShowing) {
                    progressDialog.mDialog.dismiss()
                }
            } catch (e: Exception) {
                ExceptionMessageLogger.logExceptionMessage(
                    e, StringBuilder("ProgressDialog hide() Exception: "), Logger
                )
            }
            // Set even when dismiss threw, so any pending delayed show is suppressed.
            progressDialog.hidden = true
        }
    }
}
