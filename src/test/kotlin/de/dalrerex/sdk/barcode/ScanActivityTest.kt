/*
 * Robolectric tests start the barcode scan activities through their result contracts, with the
 * camera seeing a picture drawn by camera(). camera() draws ZXing-encoded codes into a PNG and
 * puts its path in the "camera.image" system property. Changing that property mid-test changes
 * what the running scanner sees next. waitFor drives the main looper until a condition holds, and
 * the contract parses the finished activity's result. Every controller and the property are
 * cleaned up after each test, so no activity or picture outlives its test.
 */
package de.dalrerex.sdk.barcode

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.DriverScanConfiguration
import de.dalrerex.sdk.barcode.configuration.MedicalScanConfiguration
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.configuration.SepaScanConfiguration
import de.dalrerex.sdk.barcode.configuration.SwissScanConfiguration
import de.dalrerex.sdk.barcode.contracts.BarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.BatchBarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.MultiBarcodeScanResultContract
import de.dalrerex.sdk.barcode.core.BarcodeDetector
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.data.BarcodeType
import de.dalrerex.sdk.barcode.data.entities.WifiEncryptionType
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity
import de.dalrerex.sdk.barcode.ui.BarcodeScanner
import de.dalrerex.sdk.barcode.ui.MultiBarcodeScanActivity
import de.dalrerex.sdk.barcode.viewmodels.BarcodeViewModel
import de.dalrerex.sdk.dalrerex_sdk_barcode.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import com.google.zxing.BarcodeFormat as ZFormat

/** The scanner's jobs, started as a caller starts them, with the camera seeing a drawn picture. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegYuvImage::class])
class ScanActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every launched controller is kept so close can pause, stop and destroy it after the test.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun init() {
        // The SDK context and the camera permission are set before any launch, so the scanner
        // starts without asking; the permission test denies it again.
        DalrerexSDK.context = app
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun close() {
        controllers.forEach { it.pause().stop().destroy() }
        // Cleared so that no later test sees this test's picture.
        System.clearProperty("camera.image")
    }

    /** A portrait picture with the codes side by side in the middle, as the camera sees it. */
    private fun camera(vararg codes: Pair<ZFormat, String>) {
        // A 640×960 white canvas; codes are drawn centred on row 480.
        val img = BufferedImage(640, 960, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 640, 960) }
        codes.forEachIndexed { i, (format, text) ->
            val m = MultiFormatWriter().encode(text, format, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
            // Module size in pixels aims at about 200 px per code, clamped to 1..4; a 25-wide
            // matrix gives 200/25 = 8, cut to 4, and a 100-wide one gives 2.
            val scale = (200 / m.width).coerceIn(1, 4)
            // A single code is centred at x 320; several start at x 20 and are spaced 210 px apart
            // (20, 230, 440).
            val x0 = if (codes.size == 1) 320 - m.width * scale / 2 else 20 + i * 210
            g.color = Color.BLACK
            for (y in 0 until m.height) for (x in 0 until m.width)
                if (m[x, y]) g.fillRect(x0 + x * scale, 480 - m.height * scale / 2 + y * scale, scale, scale)
        }
        // The property is set only after the PNG is fully written, so no reader sees a partial
        // file.
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(img, "png", file)
        System.setProperty("camera.image", file.path)
    }

    /**
     * setup() runs create, start and resume; the controller is recorded for teardown.
     */
    private fun <A : Activity> launch(cls: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().get()

    /**
     * Each round idles the main looper, then moves its clock 50 ms and sleeps 20 ms of real time,
     * so background work can post results. The test fails with the label after 60 s.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked again right after idling, so work that was already queued can satisfy the
            // condition before the deadline assertion.
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Scans with the camera on the current picture; [seenFirst], if given, is in view first. */
    private fun scanOne(config: BarcodeScannerConfiguration, seenFirst: String? = null): Barcode {
        val contract = BarcodeScanResultContract()
        // The picture is saved before seenFirst replaces it, so it can be restored once that first
        // code has been seen.
        val current = System.getProperty("camera.image")
        seenFirst?.let { camera(ZFormat.QR_CODE to it) }
        val activity = launch(BarcodeScanActivity::class.java, contract.createIntent(app, config))
        if (seenFirst != null) {
            val model = ViewModelProvider(activity)[BarcodeViewModel::class.java]
            waitFor("the first code") { model.barcodes.value?.isNotEmpty() == true }
            // The first code is listed in the view model, yet the activity is still open: a code
            // of the wrong type doesn't finish a preset scan.
            assertFalse("a code of another type ended the scan", activity.isFinishing)
            System.setProperty("camera.image", current)
        }
        waitFor("the scan result") { activity.isFinishing }
        val result = shadowOf(activity)
        // The !! makes a cancelled or empty result fail here.
        return contract.parseResult(result.resultCode, result.resultIntent)!!
    }

    @Test
    fun singleScanReturnsTheBarcodeAndItsSavedImage() {
        // Plain text is classified as UNKNOWN.
        camera(ZFormat.QR_CODE to "Hello scanner")
        val barcode = scanOne(BarcodeScannerConfiguration().apply { generateBarcodeImage = true })
        assertEquals(BarcodeFormat.QR_CODE, barcode.format)
        assertEquals("Hello scanner", barcode.rawValue)
        assertEquals(BarcodeType.UNKNOWN, barcode.type)
        // the saved image is the whole code, finder patterns included: 21 modules of 8 px in the
        // picture, 4 px in the analysis frame (half the picture's size)
        val saved = ImageIO.read(File(barcode.imagePath!!))
        // 84 = 21 modules × 4 px, with two pixels of slack either way.
        assertTrue("${saved.width}x${saved.height}", listOf(saved.width, saved.height).all { it in 82..86 })
    }

    @Test
    fun presetsFillTheirTypedFields() {
        camera(ZFormat.QR_CODE to "BCD\n002\n1\nSCT\nBELADEBEXXX\nMax Muster\nDE89370400440532013000\nEUR12.50\nGDDS\nRF18\nInvoice 42")
        scanOne(SepaScanConfiguration(), seenFirst = "not a payment").let {
            assertEquals(BarcodeType.SEPA, it.type)
            assertEquals("DE89370400440532013000", it.sepaPaymentInfo!!.iban)
            assertEquals("EUR12.50", it.sepaPaymentInfo!!.amount)
        }
        camera(ZFormat.QR_CODE to (listOf("SPC", "0200", "1", "CH4431999123000889012", "S", "Muster AG", "Seeweg", "12", "2501", "Biel", "CH") +
            List(7) { "" } + listOf("1949.75", "CHF", "", "", "", "", "", "", "", "NON", "", "Invoice 7", "EPD")).joinToString("\n"))
        scanOne(SwissScanConfiguration()).let {
            assertEquals(BarcodeType.SWISS_QR, it.type)
            assertEquals(listOf("CH4431999123000889012", "Muster AG", "1949.75", "CHF"),
                it.swissQRPaymentInfo!!.run { listOf(iban, nameCreditor, amount, currency) })
        }
        // The medication plan is drawn as DATA_MATRIX, so the preset must read that format.
        camera(ZFormat.DATA_MATRIX to "<MP v=\"026\" U=\"ABC\"><P g=\"Max\" f=\"Muster\" b=\"19700101\"/><A n=\"Dr. X\" t=\"2024-01-02T10:20:30\"/><S><M p=\"1234567\" d=\"1\"><W w=\"Wirk\" s=\"mg\"/></M></S></MP>")
        scanOne(MedicalScanConfiguration()).let {
            assertEquals(BarcodeType.DE_MEDICATION_PLAN, it.type)
            assertEquals("Max", it.medicationPlan!!.patient.firstName)
            assertEquals("Wirk", it.medicationPlan!!.planGroups[0].medications[0].name)
        }
        // A PDF417 licence payload; as asserted, DAQ gives the licence number, DCS the last name,
        // DAC the first name and DBA the expiry date.
        camera(ZFormat.PDF_417 to "@\n\u001e\rANSI 636014040002DL00410278ZC03190024DLDAQD1234562\nDCSSMITH\nDACJOHN\nDBA02032028\nDBB02031980\nDAISACRAMENTO\nDCGUSA\r")
        scanOne(DriverScanConfiguration()).let {
            assertEquals(BarcodeType.DRIVER_LICENSE, it.type)
            assertEquals("JOHN", it.driverLicense!!.firstName)
            assertEquals("SMITH", it.driverLicense!!.lastName)
            assertEquals("D1234562", it.driverLicense!!.licenseNumber)
            assertEquals("02032028", it.driverLicense!!.expiryDate)
        }
    }

    @Test
    fun typedValuesAreFilled() {
        // Each text is drawn as a QR code and scanned with the default configuration, then its
        // check inspects the typed fields the scanner filled.
        val checks = listOf<Pair<String, (Barcode) -> Unit>>(
            "WIFI:S:HomeNet;T:WPA;P:secret;;" to { b ->
                assertEquals(BarcodeType.WIFI, b.type)
                assertEquals(listOf("HomeNet", "secret"), listOf(b.wifi!!.ssid, b.wifi!!.password))
                assertEquals(WifiEncryptionType.WPA, b.wifi!!.encryptionType) },
            "https://example.com/page" to { b -> assertEquals(BarcodeType.URL, b.type); assertEquals("https://example.com/page", b.url!!.url) },
            "mailto:anna@example.com?subject=Hi" to { b -> assertEquals(BarcodeType.EMAIL, b.type); assertEquals("anna@example.com", b.email!!.Address) },
            "SMSTO:+4912345:Hello" to { b -> assertEquals(BarcodeType.SMS, b.type); assertEquals(listOf("+4912345", "Hello"), listOf(b.sms!!.phoneNumber, b.sms!!.message)) },
            "tel:+49301234" to { b -> assertEquals(BarcodeType.PHONE, b.type); assertEquals("+49301234", b.phone!!.number) },
            "geo:52.52,13.405" to { b -> assertEquals(BarcodeType.GEO, b.type); assertEquals(52.52, b.geoPoint!!.latitude!!, 1e-9) },
            "MECARD:N:Muster,Max;TEL:+4930123;EMAIL:max@example.com;;" to { b ->
                assertEquals(BarcodeType.CONTACT_INFO, b.type)
                assertEquals("+4930123", b.contactInfo!!.phones[0].number)
                assertEquals("max@example.com", b.contactInfo!!.emails[0].Address) },
            "BEGIN:VEVENT\nSUMMARY:Meeting\nDTSTART:20240102T100000\nLOCATION:Room 1\nEND:VEVENT" to { b ->
                assertEquals(BarcodeType.CALENDAR_EVENT, b.type)
                assertEquals(listOf("Meeting", "Room 1"), listOf(b.calendarEvent!!.summary, b.calendarEvent!!.location))
                assertEquals(2024, b.calendarEvent!!.start.year) },
        )
        for ((text, check) in checks) {
            camera(ZFormat.QR_CODE to text)
            check(scanOne(BarcodeScannerConfiguration()))
        }
    }

    @Test
    fun batchScanCollectsDeletesClearsAndReturnsTheList() {
        val contract = BatchBarcodeScanResultContract()
        camera(ZFormat.QR_CODE to "one")
        val activity = launch(BarcodeScanActivity::class.java, contract.createIntent(app, BatchBarcodeScannerConfiguration()))
        val sheet = activity.requireViewById<android.view.View>(R.id.bottom_sheet)
        val count = sheet.requireViewById<TextView>(R.id.codes_text_bottom_sheet)
        val list = sheet.requireViewById<RecyclerView>(R.id.barcodes_recyclerview)
        fun counted(n: Int) = waitFor("$n codes") { count.text == "$n codes scanned" }
        counted(1)
        // Clearing empties the list, and the count shows 0 at once; "one" is still in view, so it
        // is counted again.
        sheet.requireViewById<TextView>(R.id.clear_text_bottom_sheet).performClick()
        assertEquals("0 codes scanned", count.text)
        counted(1)
        // The count reaches only 3 across "one", "two" and "three", so a code already listed isn't
        // added again while it stays in view.
        camera(ZFormat.QR_CODE to "two"); counted(2)
        camera(ZFormat.QR_CODE to "three"); counted(3)
        // The RecyclerView has no window layout pass here; measuring and laying it out creates its
        // rows as children.
        list.measure(0, 0); list.layout(0, 0, 600, 600)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.data_barcode_item).text == "one" }
        // Deleting the row for "one" lowers the count to 2 at once.
        row.requireViewById<android.view.View>(R.id.delete_icon_item).performClick()
        assertEquals("2 codes scanned", count.text)
        sheet.requireViewById<TextView>(R.id.done_text_bottom_sheet).performClick()
        assertTrue(activity.isFinishing)
        val result = contract.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        // The result is newest first and no longer holds the deleted "one".
        assertEquals(listOf("three", "two"), result.map { it.rawValue })
    }

    @Test
    fun multiScanReturnsEveryCodeInTheFrame() {
        val contract = MultiBarcodeScanResultContract()
        camera(ZFormat.QR_CODE to "left", ZFormat.QR_CODE to "middle", ZFormat.QR_CODE to "right")
        val activity = launch(MultiBarcodeScanActivity::class.java, contract.createIntent(app, MultiBarcodeScanConfiguration()))
        val count = activity.requireViewById<TextView>(R.id.codes_text_bottom_sheet)
        waitFor("3 codes") { count.text == "3 codes scanned" }
        activity.requireViewById<TextView>(R.id.done_text_bottom_sheet).performClick()
        val result = contract.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        // Sorted, because the order of codes found in one frame is not asserted.
        assertEquals(listOf("left", "middle", "right"), result.map { it.rawValue!! }.sorted())
    }

    @Test
    fun multiScanGoesOnAfterTheScreenIsRecreated() {
        val contract = MultiBarcodeScanResultContract()
        camera(ZFormat.QR_CODE to "left", ZFormat.QR_CODE to "middle")
        val controller = Robolectric.buildActivity(MultiBarcodeScanActivity::class.java, contract.createIntent(app, MultiBarcodeScanConfiguration()))
            .also { controllers.add(it) }.setup()
        fun count() = controller.get().requireViewById<TextView>(R.id.codes_text_bottom_sheet).text
        waitFor("2 codes") { count() == "2 codes scanned" }
        // recreate() replaces the activity; the view model fetched next belongs to the new
        // instance and still holds the two listed codes.
        controller.recreate()
        // the new screen's analyzer first sees only codes that are already listed
        val model = ViewModelProvider(controller.get())[BarcodeViewModel::class.java]
        // Resetting to null and waiting for a new value shows that the recreated screen's analyzer
        // is delivering frames.
        model.setScannedBarcodes(null)
        waitFor("a frame of listed codes") { model.scannedBarcodes.value != null }
        camera(ZFormat.QR_CODE to "left", ZFormat.QR_CODE to "middle", ZFormat.QR_CODE to "right")
        // Reaching 3 shows that the list from before recreation was kept and extended, not
        // restarted.
        waitFor("3 codes") { count() == "3 codes scanned" }
    }

    @Test
    fun detectorReadsTheCodesOfAnImage() {
        camera(ZFormat.QR_CODE to "from a file", ZFormat.CODE_128 to "ABC-123")
        var codes: List<Barcode>? = null
        // detect is a suspend function started on MainScope; it makes progress only while waitFor
        // drives the main looper.
        MainScope().launch { codes = BarcodeDetector().detect(Uri.fromFile(File(System.getProperty("camera.image")!!)), app) }
        waitFor("the detector") { codes != null }
        // Compared as a set, because detection order is not asserted.
        assertEquals(setOf("from a file" to BarcodeFormat.QR_CODE, "ABC-123" to BarcodeFormat.CODE_128), codes!!.map { it.rawValue to it.format }.toSet())
    }

    @Test
    fun refusedPermissionAsksToOpenTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val activity = launch(BarcodeScanActivity::class.java, BarcodeScanner.newScanIntent(app, BarcodeScannerConfiguration()))
        // The permission callback is called directly with request code 10, as if the system prompt
        // had been refused.
        activity.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("the question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the end") { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        // Confirming the question opens this app's details page in the system settings through a
        // "package:" URI, and the activity finishes.
        assertEquals("package:" + app.packageName, next.dataString)
    }

    @Test
    fun cameraErrorShowsTheErrorAndCloses() {
        camera(ZFormat.QR_CODE to "unused")
        // Launched through newBarcodeScanIntent with only a context; the scanner then shows the
        // error_loading_page dialog and closes once it is confirmed.
        val activity = launch(BarcodeScanActivity::class.java, BarcodeScanActivity.newBarcodeScanIntent(app))
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.error_loading_page), dialog.requireViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the end") { activity.isFinishing }
    }
}
