/*
 * Launches BarcodeScanActivity with a BatchBarcodeScannerConfiguration and returns the scanned
 * Barcodes as a list. It uses the same activity and the same result key, "DETECTION_SCANNED_LIST",
 * as the single-scan contract. Its configuration is stored under its own class-name key, so the
 * activity receives a different extra key than in single-scan mode.
 */
package de.dalrerex.sdk.barcode.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity

/**
 *
 * An implementation of [ActivityResultContract] that launches [BarcodeScanActivity] in batch mode
 * to scan multiple barcodes one after another and provides the result
 * as a list of scanned [Barcode]s.
 *
 */
class BatchBarcodeScanResultContract :
    ActivityResultContract<BatchBarcodeScannerConfiguration, List<Barcode>>() {
    override fun createIntent(
        context: Context,
        input: BatchBarcodeScannerConfiguration
    ): Intent {
        return Intent(context, BarcodeScanActivity::class.java).apply {
            // BatchBarcodeScannerConfiguration::class.toString() differs from the key the
            // single-scan contract uses, so the two launches can be told apart by key.
            putExtra(
                BatchBarcodeScannerConfiguration::class.toString(),
                input
            )
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Barcode> {
        // Any result code other than RESULT_OK, such as RESULT_CANCELED, gives an empty list
        // rather than null.
        if (resultCode != Activity.RESULT_OK) return emptyList()

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null intent or a missing list extra also falls back to an empty list, so callers
            // never receive null.
            intent?.getParcelableArrayListExtra(
                "DETECTION_SCANNED_LIST",
                Barcode::class.java
            )
                ?: emptyList()
        } else {
            intent?.getParcelableArrayListExtra("DETECTION_SCANNED_LIST") ?: emptyList()
        }
    }

}
