package de.dalrerex.sdk.barcode.configuration

import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType

/**
 * MedicalScanConfiguration is a configuration class for configuring the behaviour of the
 * medical barcode scanner which only scans
 * [de.dalrerex.sdk.barcode.data.BarcodeFormat.DATA_MATRIX] codes (Medication plan).
 */
class MedicalScanConfiguration : BarcodeScannerConfiguration() {
    init {
        // This runs after the superclass initializers, so it overrides their defaults. Callers may
        // still reassign both properties after construction.
        barcodeType = BarcodeType.DE_MEDICATION_PLAN
        codeFormats = listOf(BarcodeFormat.DATA_MATRIX)
    }
}
