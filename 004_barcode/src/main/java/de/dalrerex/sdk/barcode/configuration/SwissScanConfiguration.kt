package de.dalrerex.sdk.barcode.configuration

import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

/**
 * SwissScanConfiguration is a configuration class for configuring the behaviour of the
 * swiss barcode scanner which only scans
 * [de.dalrerex.sdk.barcode.data.BarcodeFormat.QR_CODE] codes (Swiss banking).
 */
class SwissScanConfiguration : BarcodeScannerConfiguration() {
    init {
        // The superclass initializers run first, so these override their defaults. Callers can
        // still change both properties after construction.
        barcodeType = BarcodeType.SWISS_QR
        codeFormats = listOf(BarcodeFormat.QR_CODE)
    }
}
