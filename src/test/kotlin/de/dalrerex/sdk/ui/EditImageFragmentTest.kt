/*
 * Drives EditImageFragment inside ActivityDalrerex under Robolectric, with native graphics so text
 * is measured. The top-level helpers are also used by FilterCropReorderTest in the same package.
 * drawPage and drawPageOnDark make synthetic page images, and pageFiles writes them to a temporary
 * directory for a configuration's sourceImages. startScreen opens the activity and adds a fragment
 * to its container, and waitFor advances the main looper until the background import or edit is
 * done. Results are checked against the engine through Document, LibHelper and enginePage, with
 * middle reducing the decoded page to a colour name.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.apache.pdfbox.Loader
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.abs

/** Draws a page: one colour with a dark bar across its top, as JPEG or PNG. */
fun drawPage(color: Color, width: Int = 200, height: Int = 300, format: String = "jpeg"): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // The black bar is height / 10 tall: for 200 x 300 it covers rows 0 to 29. middle samples the
    // centre, below the bar, and the rotate test finds the bar again on the right edge.
    image.createGraphics().apply { this.color = color; fillRect(0, 0, width, height); this.color = Color.BLACK; fillRect(0, 0, width, height / 10); dispose() }
    // format is an ImageIO writer name; the file name given later need not match it, since the
    // first test stores PNG bytes as b.heic.
    return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
}

/** A light 180 x 240 page at (60, 80) on a dark 300 x 400 table, as JPEG. */
fun drawPageOnDark(): ByteArray {
    val image = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
    // The light page spans x 60 to 239 and y 80 to 319 on a grey of 40. The auto-crop and
    // auto-detect tests expect those corners, or a 180 x 240 page, within a few pixels.
    image.createGraphics().apply { color = Color(40, 40, 40); fillRect(0, 0, 300, 400); color = Color(235, 235, 235); fillRect(60, 80, 180, 240); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpeg", it) }.toByteArray()
}

/** The page as the engine renders it (cut and filtered). */
fun enginePage(page: Int): BufferedImage = ImageIO.read(ByteArrayInputStream(Document.getImageBytes(page)!!))

/** The colour in the middle of the page: its strongest channel, or grey. */
fun BufferedImage.middle(): String = Color(getRGB(width / 2, height / 2)).let { c ->
    val channels = listOf("red" to c.red, "green" to c.green, "blue" to c.blue)
    // A spread under 30 between the strongest and weakest channel counts as grey; otherwise the
    // strongest channel names the colour. For example, red (220, 30, 30) has a spread of 190 and
    // gives "red", while the light page (235, 235, 235) has a spread of 0 and gives "grey". The
    // margin absorbs small channel shifts from JPEG.
    if (channels.maxOf { it.second } - channels.minOf { it.second } < 30) "grey" else channels.maxBy { it.second }.first
}

/** Runs the main looper (and its clock) until the condition holds. */
fun waitFor(what: String, condition: () -> Boolean) {
    // A wall-clock limit of 20 seconds; after that, the assertion fails with the awaited
    // condition's name.
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // idleFor advances the looper's clock by 50 ms, so delayed posts run too, and the short
        // sleep gives background threads time to progress between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    // One more idle after the condition holds, so callbacks posted together with the change have
    // run before the test reads the screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** Starts the scanner as the caller does; the licence check fails, then the screen is shown as onCreate would after a passed one. */
fun <F : Fragment> startScreen(config: DocumentScannerConfiguration, screen: () -> F): Pair<ActivityDalrerex, F> {
    val context = RuntimeEnvironment.getApplication()
    // The configuration travels as an intent extra keyed by the KClass's string form.
    val intent = ActivityDalrerex.newScanIntent(context).putExtra(DocumentScannerConfiguration::class.toString(), config)
    val activity = Robolectric.buildActivity(ActivityDalrerex::class.java, intent).setup().get()
    // Lets the activity's start run to the end, including the dialog shown by the failed licence
    // check.
    shadowOf(Looper.getMainLooper()).idle()
    // Dismissing that dialog means answerDialog and the tests' dialog lookups only meet dialogs
    // the screen shows afterwards.
    ShadowDialog.getLatestDialog()?.dismiss()
    val fragment = screen()
    // The fragment goes straight into the container without a back stack entry, standing in for
    // what onCreate would show.
    activity.supportFragmentManager.beginTransaction().setReorderingAllowed(true).add(R.id.fragment_container_view, fragment).commit()
    // Runs the commit, so the fragment's view exists when the pair is returned.
    shadowOf(Looper.getMainLooper()).idle()
    return activity to fragment
}

/**
 * The fragment currently in the container; tests compare its type to see which screen is showing.
 */
fun ActivityDalrerex.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container_view)

/** Answers the error dialog the screen shows and returns its message. */
fun answerDialog(): String {
    // Waits for a showing AlertDialog; the one startScreen dismissed no longer counts as showing.
    waitFor("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    return message
}

/**
 * Each pair becomes a file with that exact name in a fresh temporary directory, so the pages keep
 * their given order and extensions.
 */
fun pageFiles(vararg pages: Pair<String, ByteArray>): List<File> {
    val dir = Files.createTempDirectory("pages").toFile()
    return pages.map { (name, bytes) -> File(dir, name).apply { writeBytes(bytes) } }
}

// native graphics: text is measured as on a device
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditImageFragmentTest {
    private val red = Color(220, 30, 30)
    private val blue = Color(30, 30, 220)
    private val green = Color(30, 200, 30)

    @Before
    fun init() {
        // With this key, initSDK is expected to return false, matching startScreen's failing
        // licence check.
        assertFalse(DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "ANY-KEY"))
        // Clears earlier toasts, so getTextOfLatestToast only sees toasts from this test.
        ShadowToast.reset()
    }

    /** Image files as the source; no auto-crop, so each page is its whole picture. */
    private fun imageSource(vararg pages: Pair<String, ByteArray>, setup: DocumentScannerConfiguration.() -> Unit = {}) =
        DocumentScannerConfiguration().apply { source = Source.IMAGE; autoCrop = false; sourceImages = pageFiles(*pages); setup() }

    /** Opens the editor on the pages and waits until they are imported and shown. */
    private fun edit(config: DocumentScannerConfiguration): Pair<ActivityDalrerex, EditImageFragment> {
        val (activity, fragment) = startScreen(config, ::EditImageFragment)
        // Both conditions are needed: the buttons become enabled once the import is done, and
        // hasImage shows that the page has reached the view.
        waitFor("the page shown") { fragment.buttonsEnabled && fragment.binding?.imageView?.mImageView?.hasImage() == true }
        return activity to fragment
    }

    private fun counter(fragment: EditImageFragment): String {
        // Runs pending posts first, so a counter update already queued is applied before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.binding!!.imageView.mPageNumberTextView.text.toString()
    }

    @Test
    fun sourceImagesBecomePagesAndAFailedOneIsReported() {
        // Three files are used: a JPEG, PNG bytes under a .heic name, and text bytes under a .jpg
        // name. Only the last one cannot be decoded.
        val (activity, fragment) = startScreen(imageSource("a.jpg" to drawPage(red), "b.heic" to drawPage(blue, format = "png"), "c.jpg" to "no image".toByteArray()), ::EditImageFragment)
        // The undecodable file makes the screen show an error dialog, whose message must contain
        // the digit 1; the other two files still become pages, in order.
        assertTrue(answerDialog().contains("1"))
        waitFor("the import") { fragment.buttonsEnabled }
        assertEquals(2, Document.pageCount())
        assertEquals(listOf("red", "blue"), (1..2).map { enginePage(it).middle() })
        // Unlike the case where every file fails, one good page keeps the activity open.
        assertFalse(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun onAPhoneTheToolbarMenuShowsAndEachBottomBarLabelIsOneLine() {
        val (activity, fragment) = edit(imageSource("a.jpg" to drawPage(red)))
        activity.window.decorView.apply {
            // At xhdpi (factor 2), 360 x 640 dp is 720 x 1280 pixels. The decor view is measured
            // and laid out at that size, so the toolbar and bottom bar get real widths for
            // lineCount.
            measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            layout(0, 0, 720, 1280)
        }
        val done = activity.findViewById<View>(R.id.action_finish)
        // The finish action must appear as a visible toolbar view with a height, not be moved into
        // an overflow menu.
        assertTrue(done.isShown && done.height > 0)
        fragment.binding!!.run { listOf(rotateButton, filterButton, orderPageButton, cropButton, addButton) }.forEach {
            // The label text serves as the assertion message, so a failure names the button whose
            // label wrapped.
            assertEquals(it.text.toString(), 1, it.lineCount)
        }
    }

    @Test
    fun autoCropCutsAnImportToThePage() {
        // autoCrop true here overrides the false that imageSource sets, since setup runs last.
        edit(imageSource("a.jpg" to drawPageOnDark()) { autoCrop = true })
        assertEquals(1, Document.pageCount())
        // The dark border is cut away: the page comes out at 180 x 240, within 4 pixels, with the
        // light grey in its middle.
        enginePage(1).let { assertTrue("${it.width} x ${it.height}", abs(it.width - 180) <= 4 && abs(it.height - 240) <= 4 && it.middle() == "grey") }
    }

    @Test
    fun anImportThatAllFailsEndsCancelled() {
        // Ten zero bytes cannot be decoded, so the import yields no page at all.
        val (activity, _) = startScreen(imageSource("c.jpg" to ByteArray(10)), ::EditImageFragment)
        answerDialog()
        waitFor("the end") { activity.isFinishing }
        // With every file failed, the activity finishes and returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun galleryPicksBecomePages() {
        // Registered streams make the content resolver return a drawn JPEG for each picker URI.
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val uris = listOf(red, blue, green).mapIndexed { i, color ->
            Uri.parse("content://media/picker/0/images/$i").also { resolver.registerInputStream(it, ByteArrayInputStream(drawPage(color))) }
        }
        // One picked image, then several: each picker result is handed over as the launcher does.
        for ((source, picked) in listOf(Source.GALLERY to uris.take(1), Source.GALLERY_MULTIPLE to uris.drop(1))) {
            // Hands the picked URIs over through the activity's shared list, as the picker
            // launcher does; after the import the list must be empty again.
            ActivityDalrerex.importedImageUris = picked.toMutableList()
            edit(DocumentScannerConfiguration().apply { this.source = source; autoCrop = false })
            // The page count equals the picks of this round only: the second editor session holds
            // two pages, not three.
            assertEquals(picked.size, Document.pageCount())
            assertTrue(ActivityDalrerex.importedImageUris.isEmpty())
        }
        // After the second round, page 1 is the first of the two later picks, blue.
        assertEquals("blue", enginePage(1).middle())
    }

    @Test
    fun theViewerFlingsBetweenPagesWithCounterAndHints() {
        val (_, fragment) = edit(imageSource("a.jpg" to drawPage(red), "b.jpg" to drawPage(blue)))
        val view = fragment.binding!!.imageView
        // After the import, the last page is the current one.
        assertEquals("2 / 2", counter(fragment))
        // Down at x = 300, then up 50 ms later at 300 + dx, with a velocity of dx * 10. A negative
        // dx (leftwards) asks for the next page and a positive one for the previous page.
        fun fling(dx: Float) = view.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 300f, 0), MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300f + dx, 300f, 0), dx * 10, 0f)
        fling(-200f)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dalrerex__sdk_already_last_page), ShadowToast.getTextOfLatestToast())
        fling(200f)
        waitFor("page 1") { counter(fragment) == "1 / 2" }
        // imageNAktPage counts from 1, like the counter text.
        assertEquals(1, LibHelper.imageNAktPage())
        fling(200f)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dalrerex__sdk_already_first_page), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotateTurnsThePage() {
        val (_, fragment) = edit(imageSource("a.jpg" to drawPage(red, 200, 300)))
        fragment.binding!!.rotateButton.performClick()
        waitFor("the turn") { enginePage(1).width == 300 }
        // A quarter turn swaps 200 x 300 into 300 x 200. The following check divides each channel
        // by 64, so 0,0,0 means every channel at the right edge is below 64, as the black bar is.
        assertEquals(200, enginePage(1).height)
        // The dark bar at the top is now at the right.
        assertEquals("0,0,0", enginePage(1).let { Color(it.getRGB(it.width - 5, it.height / 2)) }.let { "${it.red / 64},${it.green / 64},${it.blue / 64}" })
    }

    @Test
    fun deleteTheCurrentPageThenAllPages() {
        val (activity, _) = edit(imageSource("a.jpg" to drawPage(red), "b.jpg" to drawPage(blue), "c.jpg" to drawPage(green)))
        // action_delete opens a list dialog. Item 0 deletes the current page and item 1 deletes
        // all pages.
        fun delete(choice: Int) {
            shadowOf(activity).clickMenuItem(R.id.action_delete)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, choice, choice.toLong())
        }
        delete(0)
        waitFor("the page deleted") { Document.pageCount() == 2 }
        // The current page was the last one, green, so red and blue remain in their order.
        assertEquals(listOf("red", "blue"), (1..2).map { enginePage(it).middle() })
        delete(1)
        // Deleting all pages ends the activity with RESULT_CANCELED and leaves the document empty.
        waitFor("the end") { activity.isFinishing }
        assertEquals(0, Document.pageCount())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun addAndRetakeOpenTheScanner() {
        val config = DocumentScannerConfiguration().apply { source = Source.CAMERA }
        // With the camera as source there is no import: the page is loaded into the engine
        // directly, before the fragment is created.
        val (activity, fragment) = startScreen(config) { EditImageFragment().also { assertTrue(LibHelper.imageLoadOrgJPEGFile(drawPage(red), false)) } }
        waitFor("the page shown") { fragment.buttonsEnabled }
        for (button in listOf(R.id.addButton, R.id.retakeButton)) {
            activity.findViewById<MaterialButton>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val scan = activity.screen() as ScanFragment
            // Add opens the scanner only with isAddPage set, and retake only with isRescan set.
            assertEquals(button == R.id.addButton, scan.isAddPage)
            assertEquals(button == R.id.retakeButton, scan.isRescan)
            // The scanner was put on the back stack, so popping it returns to the editor, which
            // must enable its buttons again before the next click.
            activity.supportFragmentManager.popBackStack()
            waitFor("the editor") { (activity.screen() as? EditImageFragment)?.buttonsEnabled == true }
        }
        // Up in single-page mode drops the new page and goes back to the scanner.
        config.multiPage = false
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(0, Document.pageCount())
    }

    @Test
    fun finishGivesOkAndThePagesWriteAsPdf() {
        val (activity, _) = edit(imageSource("a.jpg" to drawPage(red), "b.jpg" to drawPage(blue)))
        // Finishing without confirmPages ends the activity at once with RESULT_OK, so no wait is
        // needed.
        shadowOf(activity).clickMenuItem(R.id.action_finish)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The pages stay in Document after the activity ends and can still be written out; PDFBox
        // then confirms the output has one page per image.
        val pdf = Document.writePDF(File(Files.createTempDirectory("pdf").toFile(), "out.pdf"), true, Document.PDFPageFormat.A4)!!
        Loader.loadPDF(pdf).use { assertEquals(2, it.numberOfPages) }
    }

    @Test
    fun confirmPagesOpensTheConfirmationAndUpCancels() {
        // With confirmPages, finish opens ReorderPagesFragment in confirmation mode instead of
        // ending the activity.
        val (activity, _) = edit(imageSource("a.jpg" to drawPage(red)) { confirmPages = true })
        shadowOf(activity).clickMenuItem(R.id.action_finish)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((activity.screen() as ReorderPagesFragment).isConfirmation)
        activity.supportFragmentManager.popBackStack()
        waitFor("the editor") { (activity.screen() as? EditImageFragment)?.buttonsEnabled == true }
        // Up from the editor then cancels the activity, but the page stays in Document.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(1, Document.pageCount())
    }
}
