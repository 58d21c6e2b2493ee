/*
 * Shows modal Material dialogs over the SDK's current activity and lets suspending callers wait
 * for the user's answer. Each function builds a non-cancelable dialog, sets a local flag from a
 * button or dismiss callback, and polls that flag every 100 ms with delay until it flips.
 * showError returns false once OK is tapped. getPassword returns the typed text, or null on
 * cancel.
 */
package de.dalrerex.sdk

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

object AlertHandler {

    @Suppress("DEPRECATION")
    suspend fun showError(message: String) : Boolean  {
        // The dialog is built and shown on the main thread.
        return GlobalScope.async(Dispatchers.Main) {
            var done = false
            MaterialAlertDialogBuilder(DalrerexSDK.currentActivity)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { _, _ ->
                    done = true
                }
                .setCancelable(false)
                .show()

            // The loop suspends rather than blocks, so the main thread stays free to run the
            // dialog and its click callback, which sets done.
            while (!done) {
                delay(100)
            }
            false
        }.await()
    }

    suspend fun getPassword(): String? {

        var password: String? = null

        var done = false

        lateinit var positiveButton: Button

        // Inflating with the dialog theme lets the Material text field in entry_password resolve
        // its styled attributes.
        val contextThemeWrapper = ContextThemeWrapper(
            DalrerexSDK.context, com.google.android.material.R.style.Theme_MaterialComponents_DayNight_Dialog_Alert
        )
        val localInflater = LayoutInflater.from(DalrerexSDK.context).cloneInContext(contextThemeWrapper)
        val passwordEntryLayout = localInflater.inflate(R.layout.entry_password, null)

        val passwordEntry =
            passwordEntryLayout.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.textField)

        // The field starts empty, so the error is shown up front to match the OK button, which is
        // disabled right after show().
        passwordEntry.error = DalrerexSDK.context.resources.getString(R.string.error_must_not_empty)

        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Blank input such as "   " keeps OK disabled; any non-blank text clears the error
                // and enables it.
                if (charSequence.isNullOrBlank()) {
                    passwordEntry.error = DalrerexSDK.context.resources.getString(R.string.error_must_not_empty)
                    positiveButton.isEnabled = false
                } else {
                    passwordEntry.error = null
                    positiveButton.isEnabled = true
                }
            }

            override fun afterTextChanged(str: Editable?) = Unit
        }

        passwordEntry.editText!!.addTextChangedListener(watcher)

        val builder = MaterialAlertDialogBuilder(
            DalrerexSDK.currentActivity,
            com.google.android.material.R.style.Theme_MaterialComponents_DayNight_Dialog_Alert
        )
            .setView(passwordEntryLayout)
            .setMessage(R.string.password_popup_message)
            .setPositiveButton(R.string.ok) { dialog, which ->
                password = passwordEntry.editText!!.text.toString()
            }
            .setNegativeButton(R.string.cancel) { dialog, which ->
                password = null
            }
            .setCancelable(false)

        val alertDialog = builder.create()

        // The dismiss callback runs after either button's handler, so password is already set when
        // the polling loop sees done.
        alertDialog.setOnDismissListener{
            done = true
        }
        alertDialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        alertDialog.show()

        // getButton only returns the button once show() has created the dialog's views, which is
        // why this comes after show().
        positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        while (!done) {
            delay(100)
        }

        return password
    }
}
