package de.dalrerex.sdk.barcode.configuration

import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

/**
 * SepaScanConfiguration is a configuration class for configuring the behaviour of the
 * sepa barcode scanner which only scans
 * [de.dalrerex.sdk.barcode.data.BarcodeFormat.QR_CODE] codes (Sepa banking).
 */
class SepaScanConfiguration : BarcodeScannerConfiguration() {
    init {
        // This replaces the superclass defaults, which are set first. Both properties stay mutable
        // for callers afterwards.
        barcodeType = BarcodeType.SEPA
        codeFormats = listOf(BarcodeFormat.QR_CODE)
    }
}
