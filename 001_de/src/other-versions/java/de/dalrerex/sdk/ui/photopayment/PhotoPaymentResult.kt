/*
 * Activity result contract that launches ActivityDalrerex with a photo-payment configuration and
 * returns the extracted payment data as a string.
 */
package de.dalrerex.sdk.ui.photopayment

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import de.dalrerex.sdk.ui.ActivityDalrerex

@Keep
class PhotoPaymentResult :
    ActivityResultContract<PhotoPaymentConfiguration, String?>() {

    /**
     * Create an intent to start [ActivityDalrerex]
     */
    override fun createIntent(context: Context, scanConfig: PhotoPaymentConfiguration): Intent =
        Intent(
            context,
            ActivityDalrerex::class.java
        ).apply {
            // The key is the KClass text, "class
            // de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration", not the bare class name.
            putExtra(PhotoPaymentConfiguration::class.toString(), scanConfig)
            putExtra(PHOTO_PAYMENT_KEY, true)
        }

    /**
     * A cancel or any other non-OK code gives null; an OK result with no intent or no analyzeData
     * extra also gives null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        if (resultCode != Activity.RESULT_OK) {
            return null
        }
        return intent?.getStringExtra("analyzeData")
    }

    @Keep
    companion object {
        const val PHOTO_PAYMENT_KEY = "PHOTO_PAYMENT_KEY"
    }
}
