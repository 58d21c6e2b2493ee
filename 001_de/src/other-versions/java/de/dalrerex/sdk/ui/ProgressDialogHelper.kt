/*
 * Wraps a non-cancelable Material dialog with a message and a circular progress indicator. The
 * constructor builds the dialog on the Activity's UI thread, and show2 and hide2 also run on that
 * thread. The hidden flag lets a hide that comes before a delayed show stop that show. The dialog
 * and indicator are assigned only when the posted build runs; runOnUiThread runs it at once when
 * the constructor is called on the UI thread.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.ui.CyvaBex.CaptureModels.ExceptionLogger

class ProgressDialogHelper {

    private lateinit var dialog: AlertDialog
    private lateinit var indicator: CircularProgressIndicator
    /**
     * Set to true by hideDialog and reset to false by showDialog.
     */
    private var hidden = false

    constructor(context: Context, msg: String?, indeterminate: Boolean) {
        // The context must be an Activity; any other Context throws ClassCastException here.
        val activity = context as Activity
        activity.runOnUiThread {
            buildDialog(context, msg, indeterminate)
        }
    }

    private fun buildDialog(context: Context, msg: String?, indeterminate: Boolean) {
        val alertDialogBuilder = MaterialAlertDialogBuilder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        view.findViewById<TextView>(R.id.loading_msg).apply {
            text = msg
        }
        indicator = view.findViewById(R.id.loader)
        indicator.isIndeterminate = indeterminate
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let { colorPrimary ->
            indicator.setIndicatorColor(ColorHelper.getColorInt(context, colorPrimary))
        }
        alertDialogBuilder.run {
            setView(view)
            setCancelable(false)
        }
        dialog = alertDialogBuilder.create()
    }

    /**
     * A delay of 0 shows the dialog at once. For example, showDelayed(ctx, 500) followed by hide2
     * at 200 ms sets hidden, so the show at 500 ms is skipped.
     */
    fun showDelayed(context: Context, msShowDelay: Long) {
        if (msShowDelay == 0L) {
            show2(context)
        }
        else {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed( {
                showIfNotHidden(context)
            }, msShowDelay)
        }
    }

    fun show2(context: Context) {
        val activity = context as Activity
        activity.runOnUiThread(Runnable {
            showDialog()
        })
    }

    fun hide2(context: Context) {
        val activity = context as Activity
        activity.runOnUiThread(Runnable {
            hideDialog()
        })
    }

    private fun showDialog() {
        hidden = false
        try {
            dialog.show()
        }
        catch (ex: java.lang.Exception) {
            ExceptionLogger.logException(ex, StringBuilder("ProgressDialog show() Exception: "), Logger)
        }
    }

    private fun hideDialog() {
        // After one hide, further hides do nothing until showDialog resets the flag.
        if (hidden) {
            return
        }
        try {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        catch (ex: java.lang.Exception) {
            ExceptionLogger.logException(ex, StringBuilder("ProgressDialog hide() Exception: "), Logger)
        }
        // Set even when the dialog was not showing, which cancels any delayed show still waiting.
        hidden = true
    }

    private fun showIfNotHidden(context: Context) {
        if (!hidden) {
            show2(context)
        }
    }

    /**
     * Updates the indicator directly without posting to the UI thread. On API 24 (N) and later the
     * change is animated.
     */
    fun setProgress(progressValue: Int) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            indicator.setProgress(progressValue, true)
        }
        else {
            indicator.progress = progressValue
        }
    }
}
