/*
 * Builds an Intent that launches BarcodeScanActivity carrying the given scan configuration as an
 * extra.
 */
package de.dalrerex.sdk.barcode.ui

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import kotlin.jvm.JvmStatic

object BarcodeScanner {

    @Keep
    @JvmStatic
    fun newScanIntent(context: Context, scanConfig: BarcodeScannerConfiguration): Intent {
        val intent = Intent(context, BarcodeScanActivity::class.java)
        // The extra's key is the class's string form, so the activity must read it back with that
        // same key.
        intent.putExtra(BarcodeScannerConfiguration::class.toString(), scanConfig)
        return intent
    }

}
