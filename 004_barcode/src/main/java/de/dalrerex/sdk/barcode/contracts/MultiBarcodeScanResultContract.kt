/*
 * Launches MultiBarcodeScanActivity with a MultiBarcodeScanConfiguration and returns the barcodes
 * it reports as a list. The configuration is stored as a Serializable extra keyed by
 * MultiBarcodeScanConfiguration::class.toString(). The list comes back as a Parcelable array list
 * under "DETECTION_SCANNED_LIST", so both keys must match what the activity reads and writes.
 */
package de.dalrerex.sdk.barcode.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity

/**
 *
 * An implementation of [ActivityResultContract] that launches [MultiBarcodeScanActivity]
 * scans multiple barcodes simultaneously and provides the result
 * as a list of scanned [Barcode]s.
 */
class MultiBarcodeScanResultContract :
    ActivityResultContract<MultiBarcodeScanConfiguration, List<Barcode>>() {
    override fun createIntent(
        context: Context,
        input: MultiBarcodeScanConfiguration
    ): Intent {
        return Intent(context, MultiBarcodeScanActivity::class.java).apply {
            putExtra(
                MultiBarcodeScanConfiguration::class.toString(),
                input
            )
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Barcode> {
        // Any result code other than RESULT_OK gives an empty list.
        if (resultCode != Activity.RESULT_OK) return emptyList()

        // From API 33 on, the typed overload is used. Older devices use the deprecated untyped
        // one, whose element type is inferred from the List<Barcode> return type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableArrayListExtra(
                "DETECTION_SCANNED_LIST",
                Barcode::class.java
            )
                ?: emptyList()
        } else {
            // A null intent or an absent extra yields an empty list instead of null.
            intent?.getParcelableArrayListExtra("DETECTION_SCANNED_LIST") ?: emptyList()
        }
    }

}
