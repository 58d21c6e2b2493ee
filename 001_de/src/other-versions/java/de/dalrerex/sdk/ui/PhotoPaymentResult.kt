/*
 * Launches ActivityDalrerex with a scanner configuration and a photo-payment flag, then turns the
 * activity's result code into a Boolean.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep

/**
 * An ActivityResultContract used to capture a Photo payment.
 *
 */
@Keep
class PhotoPaymentResult : ActivityResultContract<DocumentScannerConfiguration, Boolean>(){

    override fun createIntent(context: Context, scanConfig: DocumentScannerConfiguration): Intent {
        val intent = Intent(context, ActivityDalrerex::class.java)

        // The extra key is the class's toString() text, so the receiving activity must read it
        // with that same string.
        intent.putExtra(DocumentScannerConfiguration::class.toString(), scanConfig)
        intent.putExtra(PHOTO_PAYMENT_KEY, true)

        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // Any code but RESULT_OK, including a cancel, yields false; the returned intent is never
        // read.
        if(resultCode != Activity.RESULT_OK)
            return false

        return true
    }

    companion object {
        const val PHOTO_PAYMENT_KEY = "PHOTO_PAYMENT_KEY"
    }
}
