/*
 * Constants shared across the barcode module; FORMAT_2D makes the reticle box square in
 * getBarcodeReticleBox, and IMAGES_DIR names the folder both image savers write under.
 */
package de.dalrerex.sdk.barcode.utils

const val VIBRATE_TIME = 200L

const val DELAY_TO_CLEAR_OVERLAY = 1000L

const val PERMISSIONS_REQUEST_CODE = 10

const val FORMAT_1D = 1
const val FORMAT_2D = 2

const val KEY_DETECTION_SCANNED_LIST = "DETECTION_SCANNED_LIST"

const val IMAGES_DIR = "Dalrerex/Barcode_Images"

const val SEPA_IDENTIFIER_KEY = "BCD"

const val SWISS_QR_PAYMENT_IDENTIFIER_KEY = "SPC"

const val DELAY_AFTER_SCAN = 100L
