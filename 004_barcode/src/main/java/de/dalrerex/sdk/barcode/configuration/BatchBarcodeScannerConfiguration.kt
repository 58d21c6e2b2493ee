package de.dalrerex.sdk.barcode.configuration

import de.dalrerex.sdk.barcode.utils.DELAY_AFTER_SCAN

/**
 * BatchBarcodeScannerConfiguration is a configuration class for configuring the behaviour of the
 * batch barcode scanner which scans all barcodes which should pop up and in sequence.
 */
class BatchBarcodeScannerConfiguration : BarcodeScannerConfiguration() {

    /**
     * Delay in milliseconds after scanning a barcode.
     */
    var delayAfterScan = DELAY_AFTER_SCAN

}
