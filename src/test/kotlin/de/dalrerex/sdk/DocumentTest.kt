/*
 * Robolectric tests run DalrerexSDK and Document the way a caller would, and check their output
 * with PDFBox and ImageIO. Every picture is drawn in memory with AWT as a single solid colour, so
 * sizes and colours are known exactly. Each test starts from init, which expects the key to be
 * refused and keeps the app's filesDir for file output. Document keeps its pages between calls:
 * loadFile replaces them and addPage appends. Each refusal leaves a message that
 * DalrerexSDK.getLastError returns.
 */
package de.dalrerex.sdk

import android.app.Activity
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The core's jobs through DalrerexSDK and Document, as a caller uses them. */
@RunWith(RobolectricTestRunner::class)
class DocumentTest {
    private lateinit var dir: File

    @Before
    fun init() {
        // The key is refused, and every test below still relies on Document working after that
        // refusal.
        assertFalse(DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "ANY-KEY"))
        dir = RuntimeEnvironment.getApplication().filesDir
    }

    /**
     * Returns the image encoded in the ImageIO format named; for example, picture(80, 120,
     * Color.RED, "jpeg") gives the bytes of an 80×120 all-red JPEG.
     */
    private fun picture(w: Int, h: Int, color: Color, format: String): ByteArray {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, w, h) }
        return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    }

    /**
     * Leaves Document with page 1, an 80×120 red JPEG loaded from a file, and page 2, a 60×40 blue
     * PNG added from bytes; the later size checks depend on these numbers.
     */
    private fun twoPages() {
        val jpeg = File(dir, "page1.jpg").apply { writeBytes(picture(80, 120, Color.RED, "jpeg")) }
        assertTrue(Document.loadFile(jpeg.path))
        assertTrue(Document.addPage(picture(60, 40, Color.BLUE, "png"), "png"))
    }

    @Test
    fun initRefusesTheKeyAndTellsWhy() {
        // init has already run in @Before, so this checks the error it left and the "Dalrerex"
        // folder created in filesDir.
        assertTrue(DalrerexSDK.getLastError().contains("license", ignoreCase = true))
        assertTrue(File(dir, "Dalrerex").isDirectory)
    }

    @Test
    fun loadAndAddPagesCountsThem() {
        twoPages()
        assertEquals(2, Document.pageCount())
        // Loading from bytes replaces the document, so the count drops from 2 to 1.
        assertTrue(Document.loadFile(picture(10, 10, Color.GREEN, "png"), "png"))
        assertEquals(1, Document.pageCount())
    }

    @Test
    fun writePdfWritesEveryPageAndHonoursOverwrite() {
        twoPages()
        val pdf = File(dir, "out.pdf")
        // writePDF returns the file it wrote; A4_LANDSCAPE makes the first page wider than tall.
        assertEquals(pdf, Document.writePDF(pdf, true, Document.PDFPageFormat.A4_LANDSCAPE))
        Loader.loadPDF(pdf).use {
            assertEquals(2, it.numberOfPages)
            assertTrue(it.getPage(0).mediaBox.width > it.getPage(0).mediaBox.height)
        }
        // With overwrite false and the file already present, the result is null and the error
        // mentions "exists".
        assertNull(Document.writePDF(pdf, false))
        assertTrue(DalrerexSDK.getLastError().contains("exists"))
        // The two-argument default still overwrites. Without a page format, the first page's width
        // equals the JPEG's 80 pixels.
        assertNotNull(Document.writePDF(pdf))
        Loader.loadPDF(pdf).use { assertEquals(80f, it.getPage(0).mediaBox.width) }
    }

    @Test
    fun writeImageAndGetImageGiveThePage() {
        twoPages()
        // Pages are numbered from 1: page 2 is the blue 60×40 PNG, and page 3 of this two-page
        // document gives null.
        val png = Document.writeImage(2, File(dir, "page2.png"))!!
        val written = ImageIO.read(png)
        assertEquals(60, written.width)
        // Pixel (30, 20) is the centre of the 60×40 page; a solid colour survives lossless PNG
        // exactly.
        assertEquals(Color.BLUE.rgb, written.getRGB(30, 20))
        val bitmap = Document.getImage(1)!!
        assertEquals(80, bitmap.width)
        assertEquals(120, bitmap.height)
        // ORIGINAL returns the page's source bytes; decoding them gives the PNG's 40-pixel height
        // back.
        val bytes = Document.getImageBytes(2, Document.PageSourceType.ORIGINAL)!!
        assertEquals(40, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).height)
        assertNull(Document.getImage(3))
    }

    @Test
    fun aFileThatIsNoImageFailsWithItsError() {
        // The ".png" name is accepted but decoding fails. The ".txt" file is never created, yet it
        // is refused by its extension alone, before any read.
        val text = File(dir, "notes.png").apply { writeText("no picture") }
        assertFalse(Document.loadFile(text.path))
        assertTrue(DalrerexSDK.getLastError().contains("no readable image"))
        assertFalse(Document.loadFile(File(dir, "notes.txt").path))
        assertEquals("filetype not supported", DalrerexSDK.getLastError())
    }

    @Test
    fun showErrorShowsItsDialogUntilOk() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight)
        DalrerexSDK.currentActivity = activity
        // showError suspends until the dialog is answered, so it runs off the test thread while
        // that thread drives the main looper.
        val answer = GlobalScope.async { AlertHandler.showError("disk full") }
        // Idles the main looper in 100 ms steps for up to 10 seconds. It returns quietly on
        // timeout, leaving the next statement to fail.
        fun waitFor(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
        }
        // Also stops if showError finishes without showing anything, so that case fails at the
        // cast instead of waiting out the timeout.
        waitFor { ShadowDialog.getLatestDialog() != null || answer.isCompleted }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("disk full", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { answer.isCompleted }
        // Confirming with the positive button makes showError return false.
        assertFalse(runBlocking { answer.await() })
    }
}
