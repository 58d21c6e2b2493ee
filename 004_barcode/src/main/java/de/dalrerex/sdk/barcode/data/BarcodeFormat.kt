/*
 * Lists the barcode symbologies the SDK can report, plus UNKNOWN.
 */
package de.dalrerex.sdk.barcode.data

enum class BarcodeFormat {
    CODE_128, CODE_39, CODE_93, CODABAR,
    EAN_13, EAN_8, ITF, UPC_A, UPC_E,
    QR_CODE, PDF417, AZTEC, DATA_MATRIX, UNKNOWN
}
