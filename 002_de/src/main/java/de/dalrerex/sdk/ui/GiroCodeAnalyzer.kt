package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration
import zxingcpp.BarcodeReader

/**
 * Reads GiroCode QR codes from camera frames and converts them into a JSON string.
 *
 * Lines used from the GiroCode (0-based):
 * 0 = must contain "BCD"
 * 4 = BIC
 * 5 = name of the beneficiary
 * 6 = IBAN
 * 7 = currency (3 chars) + amount
 * 9 and 10 = reference, joined with one space
 */
internal object GiroCodeAnalyzer {

    /**
     * Created on first use, then reused for every frame.
     */
    val barcodeReader by lazy { createBarcodeReader() }

    fun createBarcodeReader(): BarcodeReader {
        val options = BarcodeReader.Options(
            setOf(BarcodeReader.Format.QR_CODE),
            true,
            true,
            true,
            true
        )
        return BarcodeReader(options)
    }

    /**
     * Returns null when GiroCode is not allowed, when no frame holds a matching code, or when
     * reading or parsing throws; errors are logged, never rethrown.
     */
    fun readGiroCode(imageProxy: ImageProxy): String? {
        if (!isGiroCodeAllowed()) {
            return null
        }
        return try {
            val result: List<BarcodeReader.Result>
            if (imageProxy.format != ImageFormat.YUV_420_888) {
                val bmp: Bitmap = imageProxy.toBitmap()
                result = barcodeReader.read(bmp)
                // Release memory
                bmp.recycle()
            } else {
                result = barcodeReader.read(imageProxy)
            }

            parseGiroCodeToJSON(result)
        } catch (e: Exception) {
            CyvaBex.barcode.ExceptionLogger.logError("GiroCodeAnalyzer error processing imageProxy: ", e, Logger)
            null
        }
    }

    fun isGiroCodeAllowed(): Boolean {
        // False when the active configuration is null or not a PhotoPaymentConfiguration.
        return (ActivityDalrerex.documentScannerConfiguration as? PhotoPaymentConfiguration)?.allowGiroCode ?: false
    }

    fun parseGiroCodeToJSON(barcodes: List<BarcodeReader.Result>): String? {
        // Parse read data into JSON
        val rawValues = barcodes.map { it.text }
        // Only the first decoded text whose first line contains "BCD" is used; null texts are
        // skipped, and without a match the result is null.
        val giroCode = rawValues.firstOrNull { barcode ->
            val lines = barcode?.split("\n")
            (!lines.isNullOrEmpty() && lines[0].contains("BCD"))
        }
            ?: return null
        // Escape quotes, backslashes and control characters so scanned text cannot break out of
        // the JSON strings
        fun escape(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
        var remittanceInformation: String
        // Every field below is read by index. Lines 4 to 6 must be there, so a shorter text throws
        // here, is logged below, and yields null; the trailing optional lines may be left out.
        try {
            val lines = giroCode.split("\r\n", "\n")
            // Get BIC from line 4
            val bic = lines[4].trim()
            val creditorName = lines[5].trim()
            // Inner spaces are removed, e.g. "DE12 3456 78" becomes "DE12345678".
            val bankAccountIdentificationIBAN = lines[6].trim().replace(" ", "")
            // Drops the 3-char currency prefix, e.g. "EUR12.50" becomes "12.50".
            val monetarySum = lines.getOrElse(7) { "" }.trim().drop(3)
            // Lines 9 and 10 are joined with one space, then trimmed
            val remittanceInformationStructured = lines.getOrElse(9) { "" }
            val remittanceInformationUnstructured = lines.getOrElse(10) { "" }
            remittanceInformation = ("$remittanceInformationStructured $remittanceInformationUnstructured").trim()

            // Build the JSON result
            val jsonBuilder = StringBuilder()
            // Only values taken from the code are escaped; every other field is written as an
            // empty string.
            jsonBuilder.append(
                "{" +
                        "\"Address\":" +
                        "{" +
                        "\"Name1\": \"\"," +
                        "\"Name2\": \"\"," +
                        "\"Name3\": \"\"," +
                        "\"Zipcode\": \"\"," +
                        "\"City\": \"\"," +
                        "\"Street\": \"\"," +
                        "\"Phone\": \"\"," +
                        "\"CustomerId\": \"\"," +
                        "\"Bank\": [{" +
                        "\"BIC\": \""
            )
            jsonBuilder.append(escape(bic))
            jsonBuilder.append(
                "\"," +
                        "\"IBAN\": \""
            )
            jsonBuilder.append(escape(bankAccountIdentificationIBAN))
            jsonBuilder.append(
                "\"" +
                        "}]\n" +
                        "},\n" +
                        "\"Date\": \"\"," +
                        "\"Amount\": \""
            )
            jsonBuilder.append(escape(monetarySum))
            jsonBuilder.append(
                "\"," +
                        "\"InvoiceId\": \"\"," +
                        "\"Reference\": \""
            )
            jsonBuilder.append(escape(remittanceInformation))
            jsonBuilder.append(
                "\"," +
                        "\"SEPACreditor\": \""
            )
            jsonBuilder.append(escape(creditorName))
            jsonBuilder.append(
                "\"" +
                        "}"
            )
            return jsonBuilder.toString()
        } catch (exception: Exception) {
            CyvaBex.barcode.ExceptionLogger.logError("GiroCodeAnalyzer parseGiroCodeToJSON failed: ", exception, Logger)
            return null
        }
    }
}
