package de.dalrerex.sdk.barcode.configuration

/**
 * BatchBarcodeScannerConfiguration is a configuration class for configuring the behaviour of the
 * batch barcode scanner which scans all barcodes which should pop up and in sequence.
 */
class BatchBarcodeScannerConfiguration : BarcodeScannerConfiguration() {

    /**
     * Delay in milliseconds after scanning a barcode.
     */
    var delayAfterScan = 100L

}
