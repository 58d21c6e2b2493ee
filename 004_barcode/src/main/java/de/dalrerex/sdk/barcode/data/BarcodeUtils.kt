/*
 * Converts ML Kit barcode results into the SDK's own Barcode model, and translates between the
 * BarcodeFormat enum and ML Kit's integer format codes. barcodeClassify is the entry point. It
 * picks a BarcodeType from ML Kit's value type, or, for any other value type, from checks for
 * payment and medication-plan content. It then builds the Barcode through one of the parser
 * functions and appends it to the caller's list. The format helpers turn a requested format list
 * into an ML Kit bit mask or a 1D/2D flag. No state is shared between calls; each Barcode is
 * stamped with the time it is built.
 */
package de.dalrerex.sdk.barcode.data

import android.graphics.Bitmap

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode as MLKitBarcode

import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlan
import de.dalrerex.sdk.barcode.data.entities.SepaPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.SwissQRPaymentInfo
import de.dalrerex.sdk.barcode.data.parser.calendarEventMapper
import de.dalrerex.sdk.barcode.data.parser.contactInfoMapper
import de.dalrerex.sdk.barcode.data.parser.driverLicenseMapper
import de.dalrerex.sdk.barcode.data.parser.emailMapper
import de.dalrerex.sdk.barcode.data.parser.geoPointMapper
import de.dalrerex.sdk.barcode.data.parser.phoneMapper
import de.dalrerex.sdk.barcode.data.parser.smsMapper
import de.dalrerex.sdk.barcode.data.parser.urlMapper
import de.dalrerex.sdk.barcode.data.parser.wifiMapper
import de.dalrerex.sdk.barcode.data.parser.wrapperSepaPayment
import de.dalrerex.sdk.barcode.data.parser.wrapperSwissPaymentInfo
import de.dalrerex.sdk.barcode.data.parser.parserDEMedicationPlan
import de.dalrerex.sdk.barcode.utils.FORMAT_1D
import de.dalrerex.sdk.barcode.utils.FORMAT_2D

/**
 * Holds the same four formats that formatChecker tests for, so keep the two in step when a 2D
 * format is added.
 */
val listFormat2D = listOf(
    BarcodeFormat.QR_CODE,
    BarcodeFormat.PDF417,
    BarcodeFormat.AZTEC,
    BarcodeFormat.DATA_MATRIX
)

/**
 * Holds every BarcodeFormat except UNKNOWN, 13 entries in all.
 */
val allFormats = listOf(
    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.EAN_13,
    BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.UPC_A,
    BarcodeFormat.UPC_E, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
    BarcodeFormat.PDF417, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX
)

/**
 * Copies geometry and raw values straight from the ML Kit result and converts the integer format
 * through getBarcodeFormat(Int). Every structured field is run through its mapper whatever the
 * type is, so a contact barcode still gets email, url and the rest mapped from whatever ML Kit put
 * there.
 */
fun parserBarcode(barcode: MLKitBarcode, type: BarcodeType, bitmap: Bitmap?, filePath:String?): Barcode {
    return Barcode(
        boundingBox = barcode.boundingBox,
        cornerPoints = barcode.cornerPoints,
        rawBytes = barcode.rawBytes,
        rawValue = barcode.rawValue,
        displayValue = barcode.displayValue,
        format = getBarcodeFormat(barcode.format),
        type = type,
        calendarEvent = calendarEventMapper(barcode.calendarEvent),
        contactInfo = contactInfoMapper(barcode.contactInfo),
        driverLicense = driverLicenseMapper(barcode.driverLicense),
        email = emailMapper(barcode.email),
        geoPoint = geoPointMapper(barcode.geoPoint),
        phone = phoneMapper(barcode.phone),
        sms = smsMapper(barcode.sms),
        url = urlMapper(barcode.url),
        wifi = wifiMapper(barcode.wifi),
        imagePath = filePath,
        bitmap = bitmap,
        timestamp = System.currentTimeMillis()
    )
}

/**
 * Sets only the parsed medication plan among the structured fields; calendar, contact, payment and
 * the other payloads are left to the Barcode constructor's defaults.
 */
fun parserMedicationBarcode(barcode: MLKitBarcode, medicationPlan: DEMedicationPlan, type: BarcodeType, bitmap: Bitmap?, filePath: String?): Barcode {
    val medicationBarcode = Barcode(
        boundingBox = barcode.boundingBox,
        cornerPoints = barcode.cornerPoints,
        rawBytes = barcode.rawBytes,
        rawValue = barcode.rawValue,
        displayValue = barcode.displayValue,
        format = getBarcodeFormat(barcode.format),
        type = type,
        medicationPlan = medicationPlan,
        imagePath = filePath,
        bitmap = bitmap,
        timestamp = System.currentTimeMillis()
    )

    medicationBarcode.medicationPlan?.planGroups?.map { }

    return medicationBarcode

}

/**
 * Works like parserMedicationBarcode but carries the parsed SEPA payment info, with every other
 * payload left to the constructor's defaults.
 */
fun parserSepaBarcode(barcode: MLKitBarcode, sepaPaymentInfo: SepaPaymentInfo, type: BarcodeType, bitmap: Bitmap?, filePath: String?): Barcode {
    return Barcode(
        boundingBox = barcode.boundingBox,
        cornerPoints = barcode.cornerPoints,
        rawBytes = barcode.rawBytes,
        rawValue = barcode.rawValue,
        displayValue = barcode.displayValue,
        format = getBarcodeFormat(barcode.format),
        type = type,
        sepaPaymentInfo = sepaPaymentInfo,
        imagePath = filePath,
        bitmap = bitmap,
        timestamp = System.currentTimeMillis()
    )
}

/**
 * Carries only the parsed Swiss QR payment info among the payloads; the type is whatever the
 * caller passes, which barcodeClassify sets to SWISS_QR.
 */
fun parserSwissQRBarcode(barcode: MLKitBarcode, swissQRPaymentInfo: SwissQRPaymentInfo, type: BarcodeType, bitmap: Bitmap?, filePath: String?): Barcode {
    return Barcode(
        boundingBox = barcode.boundingBox,
        cornerPoints = barcode.cornerPoints,
        rawBytes = barcode.rawBytes,
        rawValue = barcode.rawValue,
        displayValue = barcode.displayValue,
        format = getBarcodeFormat(barcode.format),
        type = type,
        swissQRPaymentInfo = swissQRPaymentInfo,
        imagePath = filePath,
        bitmap = bitmap,
        timestamp = System.currentTimeMillis()
    )
}

// 1 when only 1D formats are requested, 2 when any 2D format is included
fun formatChecker(formatList: List<BarcodeFormat>): Int {
    // For example, [EAN_13, CODE_128] gives FORMAT_1D and [EAN_13, AZTEC] gives FORMAT_2D; an
    // empty list also gives FORMAT_1D, because none of the four checks finds a 2D entry.
    return if (
        !formatList.contains(BarcodeFormat.QR_CODE)
        && !formatList.contains(BarcodeFormat.PDF417)
        && !formatList.contains(BarcodeFormat.AZTEC)
        && !formatList.contains(BarcodeFormat.DATA_MATRIX)
    ) {
        FORMAT_1D
    } else {
        FORMAT_2D
    }
}

/**
 * No setBarcodeFormats call is made here, so the format list stays at the builder's default and
 * any requested BarcodeFormat list has no effect on these options.
 */
fun barcodeScannerOptionsFormats(): BarcodeScannerOptions {
    return BarcodeScannerOptions.Builder()
        .enableAllPotentialBarcodes()
        .build()
}

/**
 * Only the first line counts, and it must contain the key rather than equal it. For "BCD\n002\n1",
 * the first line "BCD" matches the key "BCD", while the key appearing on a later line does not
 * match. A null rawValue gives false.
 */
fun checkerQRPayment(rawValue: String?, identifierKey: String): Boolean {
    return rawValue?.split("\n")?.let {
        it.isNotEmpty() && it[0].contains(identifierKey)
    } ?: false
}

/**
 * A plain prefix test on the display text, case-sensitive, with no further validation before
 * parserDEMedicationPlan runs.
 */
fun checkerMedicationPlan(input: String): Boolean {
    return input.startsWith("<MP")
}

/**
 * Returns whatever the list's add call returns, after appending exactly one Barcode per call. The
 * nine ML Kit structured value types map one-to-one onto BarcodeType. Everything else goes through
 * content checks.
 */
fun barcodeClassify(currentBarcode: MLKitBarcode, detectedBarcodes: MutableList<Barcode>, bitmap: Bitmap?, filePath: String?): Boolean {
    return when(currentBarcode.valueType){
        MLKitBarcode.TYPE_CONTACT_INFO -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.CONTACT_INFO, bitmap, filePath))
        }
        MLKitBarcode.TYPE_EMAIL -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.EMAIL, bitmap, filePath))
        }
        MLKitBarcode.TYPE_PHONE -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.PHONE, bitmap, filePath))
        }
        MLKitBarcode.TYPE_SMS -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.SMS, bitmap, filePath))
        }
        MLKitBarcode.TYPE_URL -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.URL, bitmap, filePath))
        }
        MLKitBarcode.TYPE_WIFI -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.WIFI, bitmap, filePath))
        }
        MLKitBarcode.TYPE_GEO -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.GEO, bitmap, filePath))
        }
        MLKitBarcode.TYPE_CALENDAR_EVENT -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.CALENDAR_EVENT, bitmap, filePath))
        }
        MLKitBarcode.TYPE_DRIVER_LICENSE -> {
            detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.DRIVER_LICENSE, bitmap, filePath))
        }
        else -> {
            // The checks run in order SEPA, then Swiss QR, then medication plan. A raw value whose
            // first line holds both keys is therefore treated as SEPA.
            if (checkerQRPayment(currentBarcode.rawValue, "BCD")) {
                // rawValue cannot be null here, since checkerQRPayment returns false for null, so
                // toString yields the actual text.
                val sepaPaymentInfo = wrapperSepaPayment(currentBarcode.rawValue.toString())
                detectedBarcodes.add(parserSepaBarcode(currentBarcode, sepaPaymentInfo, BarcodeType.SEPA, bitmap, filePath))
            } else if(checkerQRPayment(currentBarcode.rawValue, "SPC")) {
                val swissQRPaymentInfo = wrapperSwissPaymentInfo(currentBarcode.rawValue.toString())
                detectedBarcodes.add(parserSwissQRBarcode(currentBarcode, swissQRPaymentInfo, BarcodeType.SWISS_QR, bitmap, filePath))
            }else if(checkerMedicationPlan(currentBarcode.displayValue.toString())){
                val medicationPlan = parserDEMedicationPlan(currentBarcode.displayValue.toString())
                detectedBarcodes.add(parserMedicationBarcode(currentBarcode, medicationPlan, BarcodeType.DE_MEDICATION_PLAN, bitmap, filePath))
            }else{
                // ML Kit value types such as text, ISBN and product have no branch above, so
                // unless they hold payment or medication-plan content they are stored as UNKNOWN.
                detectedBarcodes.add(parserBarcode(currentBarcode, BarcodeType.UNKNOWN, bitmap, filePath))
            }

        }
    }
}

/**
 * Folds the ML Kit codes into one mask. For example, [CODE_128, QR_CODE] yields FORMAT_CODE_128 or
 * FORMAT_QR_CODE. A null or empty list yields 0.
 */
fun bitwiseOr(values: List<BarcodeFormat>?): Int {
    var result = 0

    values?.forEach { value ->
        result = result or getBarcodeFormat(value)
    }

    return result
}

/**
 * The when is exhaustive over the enum, so adding a BarcodeFormat constant fails to compile until
 * it is mapped here.
 */
fun getBarcodeFormat(barcodeFormat: BarcodeFormat): Int {
    return when (barcodeFormat) {
        BarcodeFormat.CODE_128 -> MLKitBarcode.FORMAT_CODE_128
        BarcodeFormat.CODE_39 -> MLKitBarcode.FORMAT_CODE_39
        BarcodeFormat.CODE_93 -> MLKitBarcode.FORMAT_CODE_93
        BarcodeFormat.CODABAR -> MLKitBarcode.FORMAT_CODABAR
        BarcodeFormat.DATA_MATRIX -> MLKitBarcode.FORMAT_DATA_MATRIX
        BarcodeFormat.EAN_13 -> MLKitBarcode.FORMAT_EAN_13
        BarcodeFormat.EAN_8 -> MLKitBarcode.FORMAT_EAN_8
        BarcodeFormat.ITF -> MLKitBarcode.FORMAT_ITF
        BarcodeFormat.QR_CODE -> MLKitBarcode.FORMAT_QR_CODE
        BarcodeFormat.UPC_A -> MLKitBarcode.FORMAT_UPC_A
        BarcodeFormat.UPC_E -> MLKitBarcode.FORMAT_UPC_E
        BarcodeFormat.PDF417 -> MLKitBarcode.FORMAT_PDF417
        BarcodeFormat.AZTEC -> MLKitBarcode.FORMAT_AZTEC
        BarcodeFormat.UNKNOWN -> MLKitBarcode.FORMAT_UNKNOWN
    }
}

/**
 * Any code not listed, including FORMAT_UNKNOWN, becomes UNKNOWN.
 */
fun getBarcodeFormat(barcodeFormat: Int): BarcodeFormat {
    return when (barcodeFormat) {
        MLKitBarcode.FORMAT_CODE_128 -> BarcodeFormat.CODE_128
        MLKitBarcode.FORMAT_CODE_39 -> BarcodeFormat.CODE_39
        MLKitBarcode.FORMAT_CODE_93 -> BarcodeFormat.CODE_93
        MLKitBarcode.FORMAT_CODABAR -> BarcodeFormat.CODABAR
        MLKitBarcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
        MLKitBarcode.FORMAT_EAN_13 -> BarcodeFormat.EAN_13
        MLKitBarcode.FORMAT_EAN_8 -> BarcodeFormat.EAN_8
        MLKitBarcode.FORMAT_ITF -> BarcodeFormat.ITF
        MLKitBarcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
        MLKitBarcode.FORMAT_UPC_A -> BarcodeFormat.UPC_A
        MLKitBarcode.FORMAT_UPC_E -> BarcodeFormat.UPC_E
        MLKitBarcode.FORMAT_PDF417 -> BarcodeFormat.PDF417
        MLKitBarcode.FORMAT_AZTEC -> BarcodeFormat.AZTEC
        else -> BarcodeFormat.UNKNOWN
    }
}

/**
 * Rebuilds each entry with every field copied except bitmap, which is set to null. The output has
 * the same size and order as the input. A null entry, or one whose format is null, becomes null in
 * the result.
 */
fun barcodeMapper(originalList: List<Barcode?>): List<Barcode?> {
    return originalList.map { barcode ->
        barcode?.format?.let {
            Barcode(
                boundingBox = barcode.boundingBox,
                cornerPoints = barcode.cornerPoints,
                rawBytes = barcode.rawBytes,
                rawValue = barcode.rawValue,
                displayValue = barcode.displayValue,
                format = it,
                type = barcode.type,
                calendarEvent = barcode.calendarEvent,
                contactInfo = barcode.contactInfo,
                driverLicense = barcode.driverLicense,
                email = barcode.email,
                geoPoint = barcode.geoPoint,
                phone = barcode.phone,
                sms = barcode.sms,
                url = barcode.url,
                wifi = barcode.wifi,
                sepaPaymentInfo = barcode.sepaPaymentInfo,
                swissQRPaymentInfo = barcode.swissQRPaymentInfo,
                medicationPlan = barcode.medicationPlan,
                bitmap = null,
                imagePath = barcode.imagePath,
                timestamp = barcode.timestamp
            )
        }
    }
}
