/*
 * Builds a launch intent for BarcodeScanActivity from a BarcodeScannerConfiguration and reads one
 * scanned Barcode back from the result intent. The configuration is passed as a Serializable extra
 * and the result comes back as a Parcelable extra, so both keys must match the ones the activity
 * reads and writes.
 */
package de.dalrerex.sdk.barcode.contracts

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity

/**
 *
 * An implementation of [ActivityResultContract] that launches [BarcodeScanActivity] to scan one barcode and
 * provides the result as [Barcode].
 *
 */
class BarcodeScanResultContract :
    ActivityResultContract<BarcodeScannerConfiguration, Barcode?>() {
    override fun createIntent(context: Context, input: BarcodeScannerConfiguration): Intent {
        return Intent(context, BarcodeScanActivity::class.java).apply {
            // The key is the KClass string of the base configuration type, so a subclass instance
            // passed here is still stored under this same key.
            putExtra(
                BarcodeScannerConfiguration::class.toString(),
                input
            )
        }
    }

    /**
     * The result is read from the intent alone: a null intent, or a missing or non-Barcode extra,
     * yields null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Barcode? {
        // API 33 added the typed getParcelableExtra; older devices fall back to the deprecated
        // untyped overload and a safe cast.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(
                "DETECTION_SCANNED_LIST",
                Barcode::class.java
            )
        } else {
            intent?.getParcelableExtra<Barcode>("DETECTION_SCANNED_LIST") as? Barcode
        }
    }

}
