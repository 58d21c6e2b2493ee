/*
 * Launches the scanner activity in photo-payment mode and turns its result into the analysis
 * string.
 */
package de.dalrerex.sdk.ui.photopayment

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import de.dalrerex.sdk.ui.ActivityDalrerex

@Keep
class PhotoPaymentResult: ActivityResultContract<PhotoPaymentConfiguration, String?>() {

    override fun createIntent(context: Context, scanConfig: PhotoPaymentConfiguration): Intent {
        val intent = Intent(context, ActivityDalrerex::class.java)
        // The key is the KClass's toString text, "class " plus the full class name, so the
        // receiving side must build it the same way.
        intent.putExtra(PhotoPaymentConfiguration::class.toString(), scanConfig)
        intent.putExtra(PHOTO_PAYMENT_KEY, true)
        intent.putExtra(EXTERNAL_URIS_KEY, scanConfig.openWithIntentUris)
        return  intent
    }

    /**
     * Returns the analyzeData extra only on RESULT_OK; a cancel, any other code or a missing
     * intent yields null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        if (resultCode == Activity.RESULT_OK)
            return intent?.getStringExtra("analyzeData")
        return null
    }

    @Keep
    companion object {
        const val PHOTO_PAYMENT_KEY = "PHOTO_PAYMENT_KEY"
        const val EXTERNAL_URIS_KEY = "EXTERNAL_URIS_KEY"
    }
}
