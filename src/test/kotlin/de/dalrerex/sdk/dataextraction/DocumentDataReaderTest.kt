/*
 * Exercises DocumentDataReader end to end under Robolectric. The helpers either draw an invoice as
 * a PNG image or write a PDF with PDFBox into the app's files directory. A test then loads that
 * file by Uri, path or bytes and reads the result through analyze (a JSON string) or getText.
 * Because every helper writes a fixed file name into the same directory, each call replaces the
 * previous file. Failures are checked through a false return, the message of a thrown
 * SecurityException, or DalrerexSDK.getLastError.
 */
package de.dalrerex.sdk.dataextraction

import android.net.Uri
import de.dalrerex.sdk.DalrerexSDK
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Data extraction through DocumentDataReader as a caller uses it, with real OCR (tesseract). */
@RunWith(RobolectricTestRunner::class)
class DocumentDataReaderTest {
    private lateinit var dir: File

    @Before
    fun init() {
        // Runs before every test so the reader has an initialised SDK; the Boolean it returns is
        // not checked here, unlike in the UI tests, which assert it is false.
        DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "ANY-KEY")
        // The Robolectric application's files directory; invoice and pdf write fixed names here,
        // so each call overwrites the file the previous one wrote.
        dir = RuntimeEnvironment.getApplication().filesDir
    }

    /**
     * Renders the nine lines in black 40-point text on white for the OCR. Height is 80 + 70 * 9 =
     * 710 pixels, and baselines fall at y = 90, 160, up to 650, leaving 60 pixels below the last
     * line; the width of 1400 leaves room for the longest line drawn from x = 60.
     */
    private fun invoice(): File {
        // The last line carries a second IBAN. The configuration test names the first IBAN as
        // ownIBAN and then expects only this second one in the Bank array.
        val lines = listOf("Muster GmbH", "Hauptstrasse 5", "10115 Berlin", "Rechnungsnummer: RE-2024-001",
            "Rechnungsdatum: 15.03.2024", "Gesamtbetrag: 1.234,56 EUR", "IBAN: DE89 3704 0044 0532 0130 00",
            "BIC: COBADEFFXXX", "Eigenes Konto: DE75 5121 0800 1245 1261 99")
        val image = BufferedImage(1400, 80 + 70 * lines.size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            font = Font("DejaVu Sans", Font.PLAIN, 40)
            lines.forEachIndexed { i, line -> drawString(line, 60, 90 + 70 * i) }
        }
        return File(dir, "invoice.png").also { ImageIO.write(image, "png", it) }
    }

    /**
     * Adds one default-sized PDPage per argument, with that text in 28-point Helvetica at (60,
     * 600) from the page's lower left corner. With a password, the file is encrypted before
     * saving, using that value as the user password, a fixed owner password and default access
     * permissions.
     */
    private fun pdf(vararg pageTexts: String, password: String? = null): File {
        val file = File(dir, "document.pdf")
        PDDocument().use { doc ->
            for (text in pageTexts) {
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 28f)
                    it.newLineAtOffset(60f, 600f)
                    it.showText(text)
                    it.endText()
                }
            }
            // protect has to run before save, or the written file would not be encrypted;
            // afterwards, opening the file needs the user password given here.
            password?.let { doc.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            doc.save(file)
        }
        return file
    }

    @Test
    fun analyzeReadsThePaymentDataOfAnInvoiceImage() {
        assertTrue(DocumentDataReader.loadFile(Uri.fromFile(invoice())))
        val json = JSONObject(DocumentDataReader.analyze())
        val bank = json.getJSONObject("Address").getJSONArray("Bank")
        // The IBAN printed in groups must come back without spaces, and the German amount with its
        // thousands dot and decimal comma must come back as a plain dot-decimal number, 1234.56.
        assertEquals("DE89370400440532013000", bank.getJSONObject(0).getString("IBAN"))
        assertEquals("COBADEFFXXX", bank.getJSONObject(0).getString("BIC"))
        assertEquals("1234.56", json.getString("Amount"))
        assertEquals("15.03.2024", json.getString("Date"))
        assertEquals("RE-2024-001", json.getString("InvoiceId"))
        assertEquals("10115", json.getJSONObject("Address").getString("Zipcode"))
    }

    @Test
    fun theConfigurationDecidesWhatIsRead() {
        // readBIC false is expected to leave BIC as an empty string rather than drop the key, and
        // ownIBAN is expected to leave out the matching account.
        val config = AnalyzeConfiguration().apply { readBIC = false; ownIBAN = "DE89370400440532013000" }
        assertTrue(DocumentDataReader.setAnalyzeConfiguration(config))
        assertTrue(DocumentDataReader.loadFile(invoice().path))
        val bank = JSONObject(DocumentDataReader.analyze()).getJSONObject("Address").getJSONArray("Bank")
        // Of the two IBANs on the image, only the one that differs from ownIBAN remains.
        assertEquals(1, bank.length())
        assertEquals("DE75512108001245126199", bank.getJSONObject(0).getString("IBAN"))
        assertEquals("", bank.getJSONObject(0).getString("BIC"))
        // Sets a configuration with readBIC true again, so later tests do not run with this one;
        // its result is not asserted.
        DocumentDataReader.setAnalyzeConfiguration(AnalyzeConfiguration().apply { readBIC = true })
    }

    @Test
    fun aPdfIsRenderedAndEachPageOcrd() {
        // With bytes there is no file name, so the type is passed as the second argument.
        assertTrue(DocumentDataReader.loadFile(pdf("Erste Seite Rechnung", "Zweite Seite Zahlung").readBytes(), "pdf"))
        // getText takes a 1-based page number; page 1 holds the first argument, and getText
        // without an argument returns all pages in page order.
        assertTrue(DocumentDataReader.getText(1).contains("Erste Seite"))
        assertTrue(DocumentDataReader.getText(2).contains("Zweite Seite"))
        val all = DocumentDataReader.getText()
        assertTrue(all.indexOf("Erste") < all.indexOf("Zweite"))
    }

    @Test
    fun aProtectedPdfNeedsItsPassword() {
        val file = pdf("Geheim", password = "secret")
        // A wrong password and no password both end in a SecurityException rather than a false
        // return; only the wrong one's message is checked.
        val wrong = assertThrows(SecurityException::class.java) { DocumentDataReader.loadFile(file.path, "wrong") }
        assertEquals("The entered password is invalid.", wrong.message)
        assertThrows(SecurityException::class.java) { DocumentDataReader.loadFile(file.path) }
        assertTrue(DocumentDataReader.loadFile(file.path, "secret"))
        assertTrue(DocumentDataReader.getText(1).contains("Geheim"))
    }

    @Test
    fun aFileOfAnotherTypeFails() {
        // An unsupported file type returns false instead of throwing, and the reason can then be
        // read from DalrerexSDK.getLastError.
        assertFalse(DocumentDataReader.loadFile(File(dir, "notes.txt").apply { writeText("x") }.path))
        assertEquals("filetype not supported", DalrerexSDK.getLastError())
        // Bytes declared as png that do not decode are also reported as false.
        assertFalse(DocumentDataReader.loadFile(byteArrayOf(1, 2, 3), "png"))
    }
}
