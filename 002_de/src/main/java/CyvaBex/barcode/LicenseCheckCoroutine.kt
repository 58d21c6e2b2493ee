package CyvaBex.barcode

import android.content.Context
import de.dalrerex.sdk.ui.ErrorAlertHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/** Coroutine that awaits the error-alert coroutine and returns its answer. */
class LicenseCheckCoroutine(
    val context: Context?,
    val licenseKey: String?,
    val licenseUrl: String,
) {
    suspend fun run(): Boolean {
        // Suspends until the alert coroutine completes and returns its Boolean unchanged;
        // licenseUrl is passed before licenseKey.
        return ErrorAlertHandler(context, licenseUrl, licenseKey)
    }
}
