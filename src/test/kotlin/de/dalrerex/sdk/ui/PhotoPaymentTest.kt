/*
 * Runs the photo-payment flow under Robolectric and checks the JSON a caller would receive. Each
 * test builds an input and feeds it in by one of three routes: the camera picture named by the
 * camera.image property, the import sheet, or the open-with entry point. An input is a rendered
 * page holding a GiroCode QR code or invoice text, a PDF, or an XRechnung XML file. The helpers
 * chain: start builds the activity from PhotoPaymentResult's intent and records its controller,
 * scanner adds the ScanFragment, import clicks through the sheet and answers the file picker, and
 * result waits for the activity to finish and parses what it returned. Every recorded activity
 * must be torn down in done so that its camera is released. The last tests call the GiroCode
 * analyzer, validator and onboarding directly.
 */
package de.dalrerex.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.add
import androidx.fragment.app.commit
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.girocodegenerator.GiroCode
import de.dalrerex.sdk.ui.girocodegenerator.GiroCodeValidator
import de.dalrerex.sdk.ui.girocodegenerator.GiroField
import de.dalrerex.sdk.ui.photopayment.ActivityPhotoPaymentOnboarding
import de.dalrerex.sdk.ui.photopayment.FragmentPhotoPaymentEmptyResult
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentResult
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import zxingcpp.BarcodeReader

/**
 * Photo payment as a caller starts it (PhotoPaymentResult with a PhotoPaymentConfiguration), tried
 * behind the licence check: each screen is added, or its entry called, as onCreate would after a
 * passed check. What the caller gets is the analyzeData JSON.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoPaymentTest {
    /**
     * A getter, so each access returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every fixture embeds this IBAN, and most tests expect it back at Address.Bank[0].IBAN.
     */
    private val iban = "DE89370400440532013000"

    @Before
    fun init() {
        // The key is arbitrary; the check refuses it, which is why the screens are added by hand
        // below.
        DalrerexSDK.initSDK(app, "ANY-KEY")
        // Granted up front so the scanner opens its camera without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the scan hint was seen before: the scanner starts its camera at once
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ScanHintPopup.Edge_Detection_Hint_Key, true).commit()
    }

    /**
     * Filled by start, so done can destroy each activity still alive, including the one that
     * replaces an activity after recreate.
     */
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<ActivityDalrerex>>()

    // the camera of each screen lets go with its activity, or it feeds the next test's scanner
    @After
    fun done() = started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /**
     * The defaults form a valid GiroCode. Each validator case overrides one argument to break
     * exactly one rule, while identification stays SCT and purposeCode and information stay null.
     */
    private fun giroCode(iban: String = this.iban, version: String = "002", bic: String? = "COBADEFFXXX", amount: String? = "12,50",
                         text: String? = "RE-2024-001", reference: String? = null, name: String? = "Muster GmbH") =
        GiroCode(version = version, identification = "SCT", bic = bic, name = name, iban = iban, amount = amount,
            purposeCode = null, remittanceText = text, remittanceReference = reference, information = null)

    /** A white page with the GiroCode as a QR code, or with text lines. */
    private fun page(code: String? = null, lines: List<String> = emptyList()): BufferedImage {
        // Text lines start at x 80, y 120 and sit 60 px apart, so six lines end at y 420, well
        // above the QR area that starts at y 1100.
        val image = BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            font = Font("DejaVu Sans", Font.PLAIN, 36)
            lines.forEachIndexed { i, line -> drawString(line, 80, 120 + 60 * i) }
        }
        // The matrix is 500 x 500 and its set modules are painted black at offset (600, 1100). The
        // code therefore ends at x 1100 and y 1600, inside the 1240 x 1754 page.
        code?.let { val m = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 500, 500)
            for (x in 0 until m.width) for (y in 0 until m.height) if (m[x, y]) image.setRGB(600 + x, 1100 + y, 0) }
        return image
    }

    private fun file(name: String) = File(app.filesDir, name)
    /**
     * Writes the image as PNG into the app's files directory and returns a file Uri, the form the
     * picker answer and open-with intents carry.
     */
    private fun png(name: String, image: BufferedImage) = Uri.fromFile(file(name).also { ImageIO.write(image, "png", it) })
    private fun pdf(name: String, image: BufferedImage? = null, lines: List<String> = emptyList()): Uri {
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { s ->
                image?.let { s.drawImage(LosslessFactory.createFromImage(doc, it), 0f, 0f, page.mediaBox.width, page.mediaBox.height) }
                s.beginText()
                // Helvetica is one of the standard 14 PDF fonts, so no font file has to be
                // embedded.
                s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 16f)
                s.newLineAtOffset(50f, 740f)
                lines.forEach { s.showText(it); s.newLineAtOffset(0f, -24f) }
                s.endText()
            }
            // The file is saved while the document is open; use closes it afterwards, and only
            // then is the Uri handed out.
            doc.save(file(name))
        }
        return Uri.fromFile(file(name))
    }

    /**
     * Text-only invoice for the analysis. The IBAN is printed in groups of four and the total in
     * German number format, which tests expect back as 1234.56.
     */
    private val invoice = listOf("Muster GmbH", "Rechnungsnummer: RE-2024-001", "Rechnungsdatum: 15.03.2024",
        "Gesamtbetrag: 1.234,56 EUR", "IBAN: DE89 3704 0044 0532 0130 00", "BIC: COBADEFFXXX")

    /**
     * Runs the tasks already due on the paused main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each round advances the main-looper clock by 50 ms and sleeps 20 ms of real time, so
     * background work such as analysis and camera frames can progress. The test fails once real
     * time passes the limit, 90 seconds by default.
     */
    private fun waitFor(seconds: Long = 90, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Starts photo payment as the caller does; the licence is refused (the trial message stays open). */
    private fun start(config: PhotoPaymentConfiguration = PhotoPaymentConfiguration()): ActivityDalrerex =
        Robolectric.buildActivity(ActivityDalrerex::class.java, PhotoPaymentResult().createIntent(app, config)).setup().also { started += it }.get().also { idle() }

    /** The scanner, as onCreate adds it after a passed check. */
    private fun scanner(config: PhotoPaymentConfiguration = PhotoPaymentConfiguration()) = start(config).also {
        // The same transaction onCreate uses after a passed check; the idle below executes it and
        // brings the fragment up.
        it.supportFragmentManager.commit { setReorderingAllowed(true); add<ScanFragment>(R.id.fragment_container_view) }
        idle()
    }

    /** Picks the sheet's entry from the scanner's import button and answers the picker with the file. */
    private fun import(activity: ActivityDalrerex, entry: Int, uri: Uri) {
        // The import button opens the BottomSheetImport, which is found by its tag.
        activity.findViewById<View>(R.id.importButton).performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("BottomSheetImport") as BottomSheetImport
        // The chosen entry must be visible before it is clicked; a hidden entry fails here rather
        // than at the picker.
        sheet.requireView().findViewById<View>(entry).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        idle()
        // Takes the picker the entry started and answers it with RESULT_OK and the file Uri, as if
        // the user had picked that file.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** What the caller gets once the activity ends. */
    private fun result(activity: ActivityDalrerex): JSONObject? {
        // The caller's result exists only once the activity finishes. parseResult gives null when
        // it finds nothing, and then this returns null too.
        waitFor { activity.isFinishing }
        return PhotoPaymentResult().parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)?.let(::JSONObject)
    }

    /**
     * First entry of the Address.Bank array; a missing key throws a JSONException and fails the
     * test.
     */
    private fun JSONObject.bank() = getJSONObject("Address").getJSONArray("Bank").getJSONObject(0)

    @Test
    fun liveGiroCodeInACameraFrameEndsWithItsJson() {
        // The camera is given this picture of a QR page. No capture is pressed, so the code has to
        // be read from the live frames alone.
        System.setProperty("camera.image", file("frame.png").path.also { ImageIO.write(page(GiroCodeValidator.toGiroCodeString(giroCode())), "png", File(it)) })
        try {
            val json = result(scanner())!!
            assertEquals(iban, json.bank().getString("IBAN"))
            assertEquals("COBADEFFXXX", json.bank().getString("BIC"))
            // The code holds 12,50 and toGiroCodeString writes EUR12.50, so the JSON gives the
            // amount with a dot.
            assertEquals("12.50", json.getString("Amount"))
            assertEquals("RE-2024-001", json.getString("Reference"))
            assertEquals("Muster GmbH", json.getString("SEPACreditor"))
        } finally {
            // Cleared even when an assertion fails, so later scanners are not given this frame.
            System.clearProperty("camera.image")
        }
    }

    @Test
    fun aCapturedPageWithoutGiroCodeGoesToTheAnalysis() {
        // A page with only invoice text, so the GiroCode reader finds nothing and the analysis has
        // to supply the IBAN.
        System.setProperty("camera.image", file("page.png").path.also { ImageIO.write(page(lines = invoice), "png", File(it)) })
        try {
            // Single page without editing, so one capture ends the activity instead of opening the
            // editor.
            val activity = scanner(PhotoPaymentConfiguration().apply { multiPage = false; allowPageEditing = false })
            // the page is taken once the scanner is resumed with its camera, as on a device
            waitFor { (activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as ScanFragment).let { it.camera != null && it.isResumed } }
            activity.findViewById<View>(R.id.cameraButton).performClick()
            assertEquals(iban, result(activity)!!.bank().getString("IBAN"))
        } finally { System.clearProperty("camera.image") }
    }

    @Test
    fun importSheetFindsTheGiroCodeInPickedImagesAndPdfs() {
        val code = GiroCodeValidator.toGiroCodeString(giroCode())
        // The same code is packed once as a PNG and once as a full-page PDF image. Each gets a
        // fresh scanner, and the sheet entry is picked from the file extension.
        for (uri in listOf(png("code.png", page(code)), pdf("code.pdf", page(code)))) {
            val activity = scanner()
            import(activity, if (uri.path!!.endsWith("pdf")) R.id.pdf else R.id.image, uri)
            assertEquals(iban, result(activity)!!.bank().getString("IBAN"))
        }
    }

    @Test
    fun importSheetHandsAnXRechnungToTheEngine() {
        // The UBL and CII documents below carry the same IBAN, BIC, amount, invoice id and issue
        // date. The JSON is expected to give the same values, with the date in day.month.year
        // form, whichever syntax is read.
        val ubl = """<Invoice xmlns="urn:oasis:names:specification:ubl:schema:xsd:Invoice-2" xmlns:cac="urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2" xmlns:cbc="urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2">
            <cbc:ID>RE-2024-001</cbc:ID><cbc:IssueDate>2024-03-15</cbc:IssueDate><cac:PaymentMeans><cbc:PaymentMeansCode>58</cbc:PaymentMeansCode>
            <cac:PayeeFinancialAccount><cbc:ID>$iban</cbc:ID><cac:FinancialInstitutionBranch><cbc:ID>COBADEFFXXX</cbc:ID></cac:FinancialInstitutionBranch></cac:PayeeFinancialAccount></cac:PaymentMeans>
            <cac:LegalMonetaryTotal><cbc:PayableAmount currencyID="EUR">1234.56</cbc:PayableAmount></cac:LegalMonetaryTotal></Invoice>"""
        val cii = """<rsm:CrossIndustryInvoice xmlns:rsm="urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100" xmlns:ram="urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100" xmlns:udt="urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100">
            <rsm:ExchangedDocument><ram:ID>RE-2024-001</ram:ID><ram:IssueDateTime><udt:DateTimeString format="102">20240315</udt:DateTimeString></ram:IssueDateTime></rsm:ExchangedDocument>
            <rsm:SupplyChainTradeTransaction><ram:ApplicableHeaderTradeSettlement><ram:SpecifiedTradeSettlementPaymentMeans><ram:TypeCode>58</ram:TypeCode>
            <ram:PayeePartyCreditorFinancialAccount><ram:IBANID>$iban</ram:IBANID></ram:PayeePartyCreditorFinancialAccount>
            <ram:PayeeSpecifiedCreditorFinancialInstitution><ram:BICID>COBADEFFXXX</ram:BICID></ram:PayeeSpecifiedCreditorFinancialInstitution></ram:SpecifiedTradeSettlementPaymentMeans>
            <ram:SpecifiedTradeSettlementHeaderMonetarySummation><ram:DuePayableAmount>1234.56</ram:DuePayableAmount></ram:SpecifiedTradeSettlementHeaderMonetarySummation>
            </ram:ApplicableHeaderTradeSettlement></rsm:SupplyChainTradeTransaction></rsm:CrossIndustryInvoice>"""
        // The file name is passed as the message of each assertion, so a failure shows which
        // syntax broke.
        for ((name, xml) in listOf("ubl.xml" to ubl, "cii.xml" to cii)) {
            // XRechnung import is switched on for these screens before that sheet entry is chosen.
            val activity = scanner(PhotoPaymentConfiguration().apply { allowXRechnungImport = true })
            import(activity, R.id.xRechnung, Uri.fromFile(file(name).apply { writeText(xml) }))
            val json = result(activity)!!
            assertEquals(name, iban, json.bank().getString("IBAN"))
            assertEquals(name, "COBADEFFXXX", json.bank().getString("BIC"))
            assertEquals(name, "1234.56", json.getString("Amount"))
            assertEquals(name, "RE-2024-001", json.getString("InvoiceId"))
            assertEquals(name, "15.03.2024", json.getString("Date"))
        }
    }

    @Test
    fun analysisGivesThePaymentDataOrTheEmptyResultScreen() {
        // a PDF without GiroCode: read by the analysis
        var activity = scanner()
        import(activity, R.id.pdf, pdf("invoice.pdf", lines = invoice))
        // This PDF has no QR image, so the IBAN and amount below can only come from the text
        // analysis.
        val json = result(activity)!!
        assertEquals(iban, json.bank().getString("IBAN"))
        assertEquals("1234.56", json.getString("Amount"))

        // nothing found: the empty-result screen, whose button starts the scanner again
        activity = scanner()
        import(activity, R.id.pdf, pdf("letter.pdf", lines = listOf("Dear customer,", "thank you for your visit.")))
        // With the default configuration, an analysis that finds nothing replaces the scanner with
        // the empty-result fragment instead of ending the activity.
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) is FragmentPhotoPaymentEmptyResult }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view)!!.requireView()
        assertEquals("No payment data found", screen.findViewById<TextView>(R.id.title).text.toString())
        // The list shows exactly the default items of EmptyResultScreen.
        assertEquals(EmptyResultScreen.defaultItems.size, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        screen.findViewById<TextView>(R.id.repeatButton).apply { assertEquals("Scan again", text.toString()) }.performClick()
        // After the button, the scanner is back in the container and the activity keeps running,
        // so the caller gets no result yet.
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) is ScanFragment)
        assertFalse(activity.isFinishing)

        // no empty-result screen configured: the caller gets the analysis as it is
        activity = scanner(PhotoPaymentConfiguration().apply { emptyResultScreen = null })
        import(activity, R.id.pdf, pdf("letter.pdf", lines = listOf("Dear customer,")))
        // With emptyResultScreen set to null, the activity ends with the analysis as found, whose
        // Amount is an empty string.
        assertEquals("", result(activity)!!.getString("Amount"))
    }

    @Test
    fun openWithShowsThePreviewAndEndsWithTheGiroCodeOrTheAnalysis() {
        val plain = png("plain.png", page(lines = listOf("Dear customer,")))
        val code = png("code.png", page(GiroCodeValidator.toGiroCodeString(giroCode())))
        val view = Intent(Intent.ACTION_VIEW, code)
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, code)
        val sendMultiple = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(plain, code))
        // createIntent copies the open-with Uris into EXTERNAL_URIS_KEY. A VIEW intent gives its
        // data, a SEND intent its single stream, and SEND_MULTIPLE its whole list in order.
        for ((intent, uris) in listOf(view to listOf(code), send to listOf(code), sendMultiple to listOf(plain, code))) {
            val config = PhotoPaymentConfiguration().apply { openWithIntent = intent }
            assertEquals(uris, PhotoPaymentResult().createIntent(app, config).getParcelableArrayListExtra<Uri>(PhotoPaymentResult.EXTERNAL_URIS_KEY))
        }

        // as onCreate does after a passed check
        fun openWith(activity: ActivityDalrerex) = ActivityDalrerex::class.java.getDeclaredMethod("handlePhotoPaymentImport", ArrayList::class.java)
            .apply { isAccessible = true }.invoke(activity, activity.intent.getParcelableArrayListExtra<Uri>(PhotoPaymentResult.EXTERNAL_URIS_KEY))
        // The plain page comes first in the SEND_MULTIPLE list, so the IBAN has to come from the
        // second, coded page. The VIEW PDF has only text, so its IBAN comes from the analysis.
        for ((intent, found) in listOf(sendMultiple to iban, Intent(Intent.ACTION_VIEW, pdf("invoice.pdf", lines = invoice)) to iban)) {
            val activity = start(PhotoPaymentConfiguration().apply { openWithIntent = intent })
            openWith(activity)
            // While the pages are processed, the preview screen shows its title, a progress bar
            // and an info line.
            assertEquals("Photo payment", activity.findViewById<TextView>(R.id.title).text.toString())
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
            assertEquals("Processing pages…", activity.findViewById<TextView>(R.id.infoLabel).text.toString())
            // Waits until the preview shows an imported page, and only then for the result.
            waitFor { activity.findViewById<ImageView>(R.id.imageView).drawable != null }
            assertEquals(found, result(activity)!!.bank().getString("IBAN"))
        }

        // turned while it loads: the new screen sets the import up again
        openWith(start(PhotoPaymentConfiguration().apply { openWithIntent = view }))
        // recreate replaces the activity instance; started.last().get() returns the new one, and
        // it has to set the import up again and still end with the code's IBAN.
        started.last().recreate()
        assertEquals(iban, result(started.last().get())!!.bank().getString("IBAN"))
    }

    @Test
    fun giroCodeAnalyzerReadsShortCodesAndEscapesControlCharacters() {
        // Wraps the text as a single QR result; the !! fails the test if the analyzer returns
        // null.
        fun parse(text: String) = GiroCodeAnalyzer.parseGiroCodeToJSON(listOf(BarcodeReader.Result(BarcodeReader.Format.QR_CODE, text)))!!
        // CRLF line breaks and a code that stops after the amount line, with no purpose or
        // remittance lines, still give the IBAN and amount.
        val short = JSONObject(parse("BCD\r\n002\r\n1\r\nSCT\r\nCOBADEFFXXX\r\nMuster GmbH\r\n$iban\r\nEUR12.50"))
        assertEquals(iban, short.bank().getString("IBAN"))
        assertEquals("12.50", short.getString("Amount"))
        val tab = parse("BCD\n002\n1\nSCT\n\nMuster GmbH\n$iban\nEUR1.00\n\n\nRE\t2024")
        // The raw JSON text must not hold a tab character, while parsing it must give back the tab
        // in Reference, so the tab has to be escaped.
        assertFalse(tab, tab.contains('\t'))
        assertEquals("RE\t2024", JSONObject(tab).getString("Reference"))
    }

    @Test
    fun onboardingShowsOnceUntilReset() {
        val activity = start()
        // The static configuration set up when start built the activity supplies the onboarding.
        val onboarding = ActivityDalrerex.documentScannerConfiguration.onboarding!!
        fun shown(): ActivityPhotoPaymentOnboarding? {
            onboarding.showOnDemand(activity)
            // showOnDemand starts the onboarding activity only while it has not been seen;
            // otherwise nothing is started and shown returns null.
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            return Robolectric.buildActivity(ActivityPhotoPaymentOnboarding::class.java, intent).setup().get().also { idle() }
        }

        val screen = shown()!!
        val pager = screen.findViewById<ViewPager2>(R.id.viewPager)
        val next = screen.findViewById<TextView>(R.id.buttonNext)
        assertEquals(Onboarding.defaultItemsPhotoPayment.size, pager.adapter!!.itemCount)
        assertEquals("Next", next.text.toString())
        // On the first page the back button is hidden and the forward button reads Next.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.buttonBack).visibility)
        // size - 1 clicks move the pager from the first page to the last; there the button reads
        // Let's go and skip is hidden.
        repeat(Onboarding.defaultItemsPhotoPayment.size - 1) { next.performClick(); idle() }
        assertEquals(Onboarding.defaultItemsPhotoPayment.lastIndex, pager.currentItem)
        assertEquals("Let's go", next.text.toString())
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.buttonSkip).visibility)
        next.performClick()
        assertTrue(screen.isFinishing)

        // Finishing marks the onboarding as seen, so it is not shown again.
        assertNull(shown())
        // Resets only the onboarding flag and leaves the scan hint as it is.
        onboarding.reset(onboarding = true, scanHintPopup = false)
        val again = shown()!!
        // Skip also finishes the onboarding without paging through it.
        again.findViewById<View>(R.id.buttonSkip).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun giroCodeValidatorTellsValidFromInvalidCodes() {
        // An IBAN written in lowercase and with spaces is accepted.
        val valid = GiroCodeValidator.validate(giroCode(iban = "de89 3704 0044 0532 0130 00"))
        assertTrue(valid.errors.toString(), valid.isValid)
        // The generated string has the IBAN in uppercase without spaces and the amount with a dot
        // after EUR. The purpose and reference lines are left empty, the text follows them, and
        // the string ends with a newline.
        assertEquals("BCD\n002\n1\nSCT\nCOBADEFFXXX\nMuster GmbH\n$iban\nEUR12.50\n\n\nRE-2024-001\n",
            GiroCodeValidator.toGiroCodeString(giroCode(iban = "de89 3704 0044 0532 0130 00")))
        // Version 002 needs neither a BIC nor an amount, and a reference may stand in place of a
        // text.
        assertTrue(GiroCodeValidator.validate(giroCode(version = "002", bic = null, amount = null, text = null, reference = "RF18539007547034")).isValid)

        // Each case breaks one rule, and the map gives the field that must hold the error. The
        // cases are: a changed IBAN check digit, an empty IBAN, version 001 without a BIC, a digit
        // where the BIC's country letters go, an empty name and one of 71 characters, amounts with
        // one decimal, with a bare point, of zero or too large, a five-character purpose, a
        // reference whose check digits differ from the valid one above, and a reference set
        // together with a text.
        val cases = mapOf(
            giroCode(iban = "DE89370400440532013001") to GiroField.IBAN,
            giroCode(iban = "") to GiroField.IBAN,
            giroCode(version = "001", bic = null) to GiroField.BIC,
            giroCode(bic = "COBA1EFF") to GiroField.BIC,
            giroCode(name = "") to GiroField.NAME,
            giroCode(name = "x".repeat(71)) to GiroField.NAME,
            giroCode(amount = "1.0") to GiroField.AMOUNT,
            giroCode(amount = "12.") to GiroField.AMOUNT,
            giroCode().copy(purposeCode = "SALA1") to GiroField.PURPOSE,
            giroCode(amount = "0.00") to GiroField.AMOUNT,
            giroCode(amount = "1000000000") to GiroField.AMOUNT,
            giroCode(text = null, reference = "RF19539007547034") to GiroField.REMITTANCE_REFERENCE,
            giroCode(reference = "RF18539007547034") to GiroField.REMITTANCE_TEXT,
        )
        for ((code, field) in cases) {
            val result = GiroCodeValidator.validate(code)
            // The case's toString is the assertion message, so a failure names the GiroCode that
            // passed wrongly.
            assertFalse(code.toString(), result.isValid)
            assertNotNull(code.toString(), result.errors[field])
        }
    }
}
