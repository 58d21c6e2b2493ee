/*
 * Plain JUnit tests feed fixed strings to the payment-code wrappers, the medication-plan XML
 * parser, barcodeClassify and the format bit-mask helpers. Each test checks the parsed fields
 * against known positions or attributes. detected builds an ML Kit QR barcode from raw text.
 * classify runs it through barcodeClassify and requires exactly one typed Barcode. Malformed input
 * is checked as either null fields or a thrown failure, as each parser does.
 */
package de.dalrerex.sdk.barcode

import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType
import de.dalrerex.sdk.barcode.data.allFormats
import de.dalrerex.sdk.barcode.data.barcodeClassify
import de.dalrerex.sdk.barcode.data.barcodeMapper
import de.dalrerex.sdk.barcode.data.bitwiseOr
import de.dalrerex.sdk.barcode.data.formatChecker
import de.dalrerex.sdk.barcode.data.getBarcodeFormat
import de.dalrerex.sdk.barcode.data.parser.parserDEMedicationPlan
import de.dalrerex.sdk.barcode.data.parser.wrapperSepaPayment
import de.dalrerex.sdk.barcode.data.parser.wrapperSwissPaymentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.mlkit.vision.barcode.common.Barcode as MLKitBarcode

/** BarcodeParser, DEMedicationPlanParser and BarcodeUtils on good and bad input. */
class ParserTest {
    /**
     * One section holding one medication, one X note and one R recipe; each attribute has a
     * distinct value, so every checked field shows where it came from.
     */
    private val plan = """<MP v="026" U="ABC" a="1" l="de-DE"><P g="Max" f="Muster" b="19700101"/>""" +
        """<A n="Dr. X" lanr="123456789" t="2024-01-02T10:20:30"/>""" +
        """<S c="1"><M p="1234567" w="Alt" d="1" v="0" h="1" t="0"><W w="Wirk" s="mg"/></M><X t="note"/><R t="2024" x="obs"/></S></MP>"""

    /**
     * Raw and display value are both raw; only the URL payload can be set, the other typed
     * payloads stay null.
     */
    private fun detected(raw: String, type: Int = MLKitBarcode.TYPE_TEXT, url: MLKitBarcode.UrlBookmark? = null) =
        MLKitBarcode(MLKitBarcode.FORMAT_QR_CODE, type, raw, raw, null, null, null, url = url)

    /**
     * barcodeClassify must return true and add exactly one entry, or single() fails; "p" is the
     * image path handed through.
     */
    private fun classify(b: MLKitBarcode) = mutableListOf<Barcode>().also { assertTrue(barcodeClassify(b, it, null, "p")) }.single()

    @Test
    fun paymentCodesAreReadByLinePosition() {
        // SEPA fields come from fixed line indexes: 0 service tag, 4 BIC, 5 payee, 6 IBAN, 7
        // amount, 10 own info.
        val sepa = wrapperSepaPayment("BCD\n002\n1\nSCT\nBIC\nMax\nDE89370400440532013000\nEUR12.50\nGDDS\nRF18\nInvoice")
        assertEquals(listOf("BCD", "BIC", "Max", "DE89370400440532013000", "EUR12.50", "Invoice"),
            listOf(sepa.serviceTag, sepa.bic, sepa.payeeName, sepa.iban, sepa.amount, sepa.ownInfo))
        // trailing lines left out: those fields are null, the rest keep their places
        val short = wrapperSepaPayment("BCD\n002\n1\nSCT\n\nMax\nDE89")
        // A blank line gives an empty string, unlike a line that is absent.
        assertEquals(listOf("", "DE89", null, null), listOf(short.bic, short.iban, short.amount, short.ownInfo))
        // Null input doesn't throw; it yields an object whose fields are null.
        assertNull(wrapperSepaPayment(null).serviceTag)

        // Indexes: 0–10 header and creditor, 11–17 empty, 18 amount, 19 currency, 20–26 debtor, 27
        // reference type, 28 reference, 29 info, 30 trailer, 31 bill info, 32–33 alternative
        // procedures.
        val swiss = wrapperSwissPaymentInfo((listOf("SPC", "0200", "1", "CH4431999123000889012", "S", "Muster AG", "Seeweg", "12", "2501", "Biel", "CH") +
            List(7) { "" } + listOf("1949.75", "CHF", "S", "Pia Meier", "Marktgasse", "28", "9400", "Rorschach", "CH", "QRR",
            "210000000003139471430009017", "Order 15", "EPD", "//S1/10/1", "AV1", "AV2")).joinToString("\n"))
        // qrIbanAddressType is the "S" at index 4, and postal code and town are indexes 8 and 9.
        assertEquals(listOf("SPC", "CH4431999123000889012", "S", "Muster AG", "2501", "Biel", "1949.75", "CHF"),
            listOf(swiss.qrTypeHeader, swiss.iban, swiss.qrIbanAddressType, swiss.nameCreditor, swiss.postalCode, swiss.town, swiss.amount, swiss.currency))
        assertEquals(listOf("Pia Meier", "9400", "Rorschach", "CH", "210000000003139471430009017", "Order 15", "//S1/10/1", "AV2"),
            listOf(swiss.debtorName, swiss.debtorPostalCode, swiss.debtorTown, swiss.debtorCountry, swiss.reference, swiss.referenceAdditionalInfo, swiss.billInformation, swiss.alternativeProcedure2))
    }

    @Test
    fun medicationPlanIsReadFromItsXml() {
        val mp = parserDEMedicationPlan(plan)
        // As asserted, the header attribute U lands in version, a in sequenceNumber, l in
        // hideActive and v in closed; printedCopy stays null.
        assertEquals(listOf("ABC", "1", "de-DE", "026", null), listOf(mp.version, mp.sequenceNumber, mp.hideActive, mp.closed, mp.printedCopy))
        // Without an O element, weight is an empty string and bmi is false.
        assertEquals(listOf("Max", "Muster", "19700101", "", false), listOf(mp.patient.firstName, mp.patient.lastName, mp.patient.birthDate, mp.patient.weight, mp.patient.bmi))
        val date = mp.doctor.date
        // The t timestamp is split into its parts, and without a trailing Z it is not UTC.
        assertEquals(listOf(2024, 1, 2, 10, 20, 30), listOf(date.year, date.month, date.day, date.hours, date.minutes, date.seconds))
        assertEquals(false, date.isUtc)
        val group = mp.planGroups.single()
        val med = group.medications.single()
        assertEquals(listOf("1234567", "Wirk", "mg", "1", "0"), listOf(med.pzn, med.name, med.unit, med.morning, med.night))
        // The X element's t lands in observations, and the R element's x lands in the recipe's
        // observation.
        assertEquals(listOf("note"), group.observations)
        assertEquals("obs", group.recipes.single().observation)

        // A trailing Z sets isUtc and leaves the seconds at 30.
        val utc = parserDEMedicationPlan(plan.replace("10:20:30", "10:20:30Z")).doctor.date
        assertEquals(true, utc.isUtc)
        assertEquals(30, utc.seconds)
        // An O element placed before A fills weight from w ("80") and bmi from b ("true").
        val withInfo = parserDEMedicationPlan(plan.replace("<A ", """<O w="80" b="true"/><A """)).patient
        assertEquals(listOf("80", true), listOf(withInfo.weight, withInfo.bmi))

        // Both an XML cut short by five characters and a plan without its A element make the
        // parser throw.
        for (bad in listOf(plan.dropLast(5), plan.replace("<A n=\"Dr. X\" lanr=\"123456789\" t=\"2024-01-02T10:20:30\"/>", "")))
            assertTrue(runCatching { parserDEMedicationPlan(bad) }.isFailure)
    }

    @Test
    fun detectedCodesAreClassified() {
        // A URL barcode takes its typed url from the UrlBookmark and keeps the passed image path.
        classify(detected("https://a.de", MLKitBarcode.TYPE_URL, MLKitBarcode.UrlBookmark("A", "https://a.de"))).let {
            assertEquals(BarcodeType.URL, it.type)
            assertEquals("https://a.de", it.url!!.url)
            assertEquals("p", it.imagePath)
        }
        val sepa = classify(detected("BCD\n002\n1\nSCT\nBIC\nMax\nDE89"))
        assertEquals(BarcodeType.SEPA to "DE89", sepa.type to sepa.sepaPaymentInfo!!.iban)
        // "SPC" on the first line is enough for SWISS_QR, even with only two lines.
        assertEquals(BarcodeType.SWISS_QR, classify(detected("SPC\n0200")).type)
        assertEquals(BarcodeType.DE_MEDICATION_PLAN, classify(detected(plan)).type)
        // the keys count on the first line only, "<MP" only at the very start
        assertEquals(BarcodeType.UNKNOWN, classify(detected("x\nBCD\nSPC")).type)
        assertEquals(BarcodeType.UNKNOWN, classify(detected(" $plan")).type)
        // Text that starts with "<MP" but doesn't parse throws out of classification instead of
        // becoming UNKNOWN.
        assertTrue(runCatching { classify(detected("<MP broken")) }.isFailure)
    }

    @Test
    fun formatHelpers() {
        // 288 is the OR of the two formats' bit values; a null list gives 0.
        assertEquals(288, bitwiseOr(listOf(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13)))
        assertEquals(0, bitwiseOr(null))
        // Each enum value survives the round trip to its int value and back.
        for (f in BarcodeFormat.values()) assertEquals(f, getBarcodeFormat(getBarcodeFormat(f)))
        // 8191 is binary 1111111111111, so allFormats together set exactly the 13 low bits.
        assertEquals(8191, bitwiseOr(allFormats))
        assertEquals(1, formatChecker(listOf(BarcodeFormat.EAN_8, BarcodeFormat.CODE_128)))
        assertEquals(2, formatChecker(listOf(BarcodeFormat.EAN_8, BarcodeFormat.DATA_MATRIX)))

        // barcodeMapper maps null entries and barcodes without a format to null, and every other
        // barcode to an equal but new object.
        val kept = Barcode(null, null, null, "1", "1", BarcodeFormat.EAN_8, BarcodeType.UNKNOWN, imagePath = "i", bitmap = null, timestamp = 5)
        val noFormat = kept.copy(format = null)
        val mapped = barcodeMapper(listOf(kept, null, noFormat))
        assertEquals(listOf(kept, null, null), mapped)
        assertFalse(mapped[0] === kept)
    }
}
