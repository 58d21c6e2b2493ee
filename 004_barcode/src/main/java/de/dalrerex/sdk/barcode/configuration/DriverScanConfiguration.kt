package de.dalrerex.sdk.barcode.configuration

import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

/**
 * DriverScanConfiguration is a configuration class for configuring the behaviour of the
 * driver barcode scanner which only scans
 * [de.dalrerex.sdk.barcode.data.BarcodeFormat.PDF417] codes (Driver´s license).
 */
class DriverScanConfiguration : BarcodeScannerConfiguration() {
    init {
        // The superclass initializers run first, so these lines replace its defaults of no type
        // and all formats. Callers can still reassign both afterwards.
        barcodeType = BarcodeType.DRIVER_LICENSE
        codeFormats = listOf(BarcodeFormat.PDF417)
    }
}
