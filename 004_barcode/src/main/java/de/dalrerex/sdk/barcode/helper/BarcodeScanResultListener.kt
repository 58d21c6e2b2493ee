/*
 * Callback that receives the list of barcodes found by a scan.
 */
package de.dalrerex.sdk.barcode.helper

import de.dalrerex.sdk.barcode.data.Barcode

interface BarcodeScanResultListener {
    fun detectedBarcodesList(detectedBarcodes: List<Barcode>)
}
