/*
 * Shows a modal progress dialog with a message and a circular indicator, built from the
 * progress_dialog layout. The constructor, show and hide each cast the context to Activity and do
 * their work on its UI thread, and the Android UI thread runs these posted blocks in the order
 * they were posted. mClosed makes hide act only once per show. setProgress sets the indicator
 * directly on the calling thread.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator

//***********************************************************************************************
//*** Defines a simple Progress Dialog
//***********************************************************************************************

class ProgressDialog
{
    //*******************************************************************************************
    //*** Private vars
    //*******************************************************************************************

    private lateinit var mDialog : AlertDialog              //Alert Dialog
    private lateinit var mCircularProgressIndicator : CircularProgressIndicator
    // Set by hide and cleared by show, so a second hide without a show in between does nothing.
    private var mClosed = false                             //Flag for Close Detection

    //*******************************************************************************************
    //*** Constructor
    //*** Params:
    //*** context - Context
    //*** title - Title of the ProgressDialog
    //*** indeterminate - true = Will be shown as an undefined progress
    //*******************************************************************************************

    constructor(context: Context, title: String, indeterminate: Boolean = true)
    {
        (context as Activity).runOnUiThread()
        {
            val alertBuilder = MaterialAlertDialogBuilder(context)
            val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)

            val tv = view.findViewById<TextView>(R.id.loading_msg)
            tv.text = title

            mCircularProgressIndicator = view.findViewById<CircularProgressIndicator>(R.id.loader)
            // When indeterminate is true, the indicator spins without showing the values passed to
            // setProgress.
            mCircularProgressIndicator.isIndeterminate = indeterminate

            // When no primary color is configured, the indicator keeps the color from its layout
            // or theme.
            val colorPrimary = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary
            colorPrimary?.let {
                mCircularProgressIndicator.setIndicatorColor(Extensions.getDalrerexColor(context, it))
            }

            alertBuilder.setView(view)
            // The back key and outside touches do not close the dialog, so only hide closes it.
            alertBuilder.setCancelable(false)
            mDialog = alertBuilder.create()
        }
    }

    //*******************************************************************************************
    //*** Shows the Progress Dialog
    //*** Params:
    //*** context - Context
    //*******************************************************************************************

    internal fun show(context: Context)
    {
        (context as Activity).runOnUiThread()
        {
            // Cleared here so that the next hide dismisses the dialog again.
            mClosed = false
            try
            {
                mDialog.show()
            }
            catch (ex : Exception)
            {
                // A failed show is only logged, and the dialog stays hidden.
                Logger.error("ProgressDialog show() Exception: " + ex.message)
            }
        }
    }

    //*******************************************************************************************
    //*** Hides the Progress Dialog
    //*** Params:
    //*** context - Context
    //*******************************************************************************************

    internal fun hide(context: Context)
    {
        (context as Activity).runOnUiThread()
        {
            if (mClosed) //Closed?
            {
                return@runOnUiThread
            }

            try
            {
                // Dismisses only a dialog that is on screen, while the flag below is still set in
                // either case.
                if (mDialog.isShowing)
                {
                    mDialog.dismiss()
                }
            }
            catch (ex : Exception)
            {
                Logger.error("ProgressDialog hide() Exception: " + ex.message)
            }

            mClosed = true
        }
    }

    //*******************************************************************************************
    //*** Sets the Progress of the Dialog
    //*** Params:
    //*** progress - Progress Value
    //*******************************************************************************************

    internal fun setProgress(progress: Int)
    {
        // The two-argument setProgress, which animates the change, is used only from API 24 (N);
        // older versions jump to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mCircularProgressIndicator.setProgress(progress, true)
        }
        else
        {
            mCircularProgressIndicator.progress = progress
        }
    }
}
