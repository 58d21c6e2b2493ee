/*
 * Tests the editor's filter, crop and reorder screens, each opened from a button of
 * EditImageFragment. open builds one JPEG page per colour, starts the editor through startScreen,
 * clicks the button and waits until the container holds a fragment of the reified type F. Effects
 * are checked on the engine's pages through enginePage, in PDFs from Document.writePDF, and
 * through LibHelper's current page. The crop tests convert between page pixels and view
 * coordinates using ImageManager's fit scale and offset plus the view's padding.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Looper
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.io.File
import java.nio.file.Files
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class FilterCropReorderTest {
    /**
     * open takes page colours from this list by index, so it can build at most three pages.
     */
    private val colors = listOf(Color(220, 30, 30), Color(30, 30, 220), Color(30, 200, 30))

    @Before
    fun init() {
        assertFalse(DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "ANY-KEY"))
    }

    /** The editor on pages of these colours; the given button of it opens the screen under test. */
    private inline fun <reified F> open(pages: Int, button: Int, setup: DocumentScannerConfiguration.() -> Unit = {}): Pair<ActivityDalrerex, F> {
        val config = DocumentScannerConfiguration().apply {
            source = Source.IMAGE
            autoCrop = false
            // The pages are named 0.jpg, 1.jpg and so on, one per colour in list order.
            sourceImages = pageFiles(*Array(pages) { "$it.jpg" to drawPage(colors[it]) })
            setup()
        }
        val (activity, editor) = startScreen(config, ::EditImageFragment)
        waitFor("the editor") { editor.buttonsEnabled }
        activity.findViewById<android.view.View>(button).performClick()
        // F is reified, so the type check and the cast below work at runtime for the requested
        // screen.
        waitFor("the screen") { activity.screen() is F }
        return activity to activity.screen() as F
    }

    /**
     * Requires exactly equal channels at the centre; the filtered page passes, while the coloured
     * JPEG pages, with their strongly different channels, do not.
     */
    private fun isGrey(page: Int) = enginePage(page).let { Color(it.getRGB(it.width / 2, it.height / 2)) }.let { it.red == it.green && it.green == it.blue }

    @Test
    fun filterThumbnailsApplyToThePageAndToAllPages() {
        // var, so filter can be replaced by the new fragment after the screen is left and opened
        // again.
        var (activity, filter) = open<FilterFragment>(2, R.id.filterButton)
        val strip = filter.binding!!.thumbnailView
        // all is true for an empty strip, so the extra childCount check keeps the wait going until
        // thumbnails exist.
        waitFor("the thumbnails") { (0 until strip.childCount).all { (strip.getChildViewHolder(strip.getChildAt(it)) as FilterThumbnailAdapter.ThumbnailViewHolder).thumbnail.drawable != null } && strip.childCount > 0 }
        assertEquals(7, strip.adapter!!.itemCount)
        // Back without a choice leaves the page as it was.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the editor") { activity.screen() is EditImageFragment }
        // Page 2 is the current one after the import; leaving without a choice keeps it blue.
        assertEquals("blue", enginePage(2).middle())
        activity.findViewById<android.view.View>(R.id.filterButton).performClick()
        waitFor("the filter screen") { activity.screen() is FilterFragment && (activity.screen() as FilterFragment).binding?.thumbnailView?.adapter != null }
        filter = activity.screen() as FilterFragment
        val adapter = filter.binding!!.thumbnailView.adapter as FilterThumbnailAdapter
        // The grey filter's place in the strip comes from the adapter, which maps the filter's
        // ordinal to a position.
        val grey = adapter.getItemPosition(ImageManager.EnFilter.GRAY.ordinal)
        // Scrolling makes the RecyclerView bind a holder at that position, which the wait below
        // then finds to click.
        filter.binding!!.thumbnailView.scrollToPosition(grey)
        waitFor("the grey thumbnail") { filter.binding!!.thumbnailView.findViewHolderForAdapterPosition(grey) != null }
        filter.binding!!.thumbnailView.findViewHolderForAdapterPosition(grey)!!.itemView.performClick()
        waitFor("the grey page") { isGrey(2) }
        // Only the current page is filtered until the all-pages box is checked.
        assertFalse(isGrey(1))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dalrerex__sdk_filter_all_pages), filter.binding!!.checkboxFilterAll.text.toString())
        filter.binding!!.checkboxFilterAll.isChecked = true
        activity.onBackPressedDispatcher.onBackPressed()
        // Checking the box and then leaving the screen applies the filter to page 1 as well.
        waitFor("all pages grey") { isGrey(1) && activity.screen() is EditImageFragment }
        assertEquals(2, LibHelper.imageNAktPage())
    }

    /** The handles in page pixels. */
    private fun handles(crop: CroppingImageView) = crop.pointsWithNoPadding.map { (((it.x - ImageManager.offsetX) / ImageManager.fitScaleX).toInt() to ((it.y - ImageManager.offsetY) / ImageManager.fitScaleY).toInt()) }

    /**
     * The inverse of handles plus the padding: view x = page x * fitScaleX + offsetX +
     * paddingLeft. For example, with a scale of 2, an offset of 10 and no padding, page x 100 maps
     * to 210.
     */
    private fun screenPoint(x: Int, y: Int, crop: CroppingImageView) = PointF(x * ImageManager.fitScaleX + ImageManager.offsetX + crop.paddingLeft, y * ImageManager.fitScaleY + ImageManager.offsetY + crop.paddingTop)

    /**
     * Both lists are sorted by x * 1000 + y, so corner order does not matter; with y below 1000,
     * (0, 299) gives 299 and sorts before (199, 0), which gives 199000. Each coordinate may differ
     * by 3 pixels.
     */
    private fun assertNear(expected: List<Pair<Int, Int>>, actual: List<Pair<Int, Int>>) =
        assertTrue("$actual", expected.sortedBy { it.first * 1000 + it.second }.zip(actual.sortedBy { it.first * 1000 + it.second }).all { (e, a) -> abs(e.first - a.first) <= 3 && abs(e.second - a.second) <= 3 })

    @Test
    fun cropStartsAtThePageCornersAndCutsToTheHandles() {
        val (activity, cropping) = open<PageCroppingFragment>(1, R.id.cropButton)
        // menuRefreshNeeded serves as the sign that the page is loaded into the cropping view.
        waitFor("the page to crop") { cropping.menuRefreshNeeded }
        val crop = cropping.binding!!.cropimage
        crop.draw(Canvas(Bitmap.createBitmap(crop.width, crop.height, Bitmap.Config.ARGB_8888)))
        // The corners of the 200 x 300 page, in page pixels from 0 to 199 and 0 to 299.
        val full = listOf(0 to 0, 199 to 0, 199 to 299, 0 to 299)
        assertNear(full, handles(crop))
        // A drag is sent as down, one move and up, each through dispatchTouchEvent, the path real
        // touches take.
        fun drag(from: PointF, to: PointF) = listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (action, p) ->
            crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0))
        }
        // The top edge's handle down: both top corners follow it.
        drag(screenPoint(100, 0, crop), screenPoint(100, 60, crop))
        // Grabbing the middle of the top edge moves the whole edge, so both top corners come down
        // to y = 60.
        assertNear(listOf(0 to 60, 199 to 60, 199 to 299, 0 to 299), handles(crop))
        shadowOf(activity).clickMenuItem(R.id.action_full_rect)
        drag(screenPoint(0, 0, crop), screenPoint(100, 150, crop))
        // Grabbing a corner moves only that corner; the other three stay at the full page.
        assertNear(listOf(100 to 150, 199 to 0, 199 to 299, 0 to 299), handles(crop))
        shadowOf(activity).clickMenuItem(R.id.action_full_rect)
        assertNear(full, handles(crop))
        // The bottom corners up to the middle: the page becomes its top half.
        drag(screenPoint(0, 299, crop), screenPoint(0, 150, crop))
        drag(screenPoint(199, 299, crop), screenPoint(199, 150, crop))
        // Moving the handles does not cut: the engine page is still 200 x 300 until finish is
        // chosen.
        assertEquals(200 to 300, enginePage(1).let { it.width to it.height })
        shadowOf(activity).clickMenuItem(R.id.action_finish)
        waitFor("the cut") { activity.screen() is EditImageFragment }
        // After finish, the page is the top half, 200 x 150, within 3 pixels.
        enginePage(1).let { assertTrue("${it.width} x ${it.height}", abs(it.width - 200) <= 3 && abs(it.height - 150) <= 3) }
        // ColorMode is filled in by imageGetColorModeAktPage; after the cut, the current page's
        // mode is expected to be the ILLUSTRATION filter.
        assertEquals(ImageManager.EnFilter.ILLUSTRATION.ordinal, ColorMode().also { LibHelper.imageGetColorModeAktPage(it) }.mColorMode)
    }

    @Test
    fun autoDetectMovesTheHandlesToThePage() {
        val (activity, cropping) = open<PageCroppingFragment>(1, R.id.cropButton) { sourceImages = pageFiles("a.jpg" to drawPageOnDark()) }
        waitFor("the page to crop") { cropping.menuRefreshNeeded }
        val crop = cropping.binding!!.cropimage
        crop.draw(Canvas(Bitmap.createBitmap(crop.width, crop.height, Bitmap.Config.ARGB_8888)))
        // action_load_crop moves the handles onto the light page's corners on the dark table.
        shadowOf(activity).clickMenuItem(R.id.action_load_crop)
        assertNear(listOf(60 to 80, 239 to 80, 239 to 319, 60 to 319), handles(crop))
        shadowOf(activity).clickMenuItem(R.id.action_finish)
        waitFor("the cut") { activity.screen() is EditImageFragment }
        enginePage(1).let { assertTrue("${it.width} x ${it.height}", abs(it.width - 180) <= 4 && abs(it.height - 240) <= 4) }
    }

    @Test
    fun reorderMovesDeletesAndOpensPages() {
        val (activity, reorder) = open<ReorderPagesFragment>(3, R.id.orderPageButton)
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        fun holder(i: Int) = grid.findViewHolderForAdapterPosition(i) as PageReorderAdapter.PageViewHolder
        // Waits for all three cells and their page images, so the holders can be read by position.
        waitFor("the stamps") { grid.childCount == 3 && (0..2).all { holder(it).imageView.drawable != null } }
        assertEquals(listOf("1 / 3", "2 / 3", "3 / 3"), (0..2).map { holder(it).pageNumberView.text.toString() })
        // Drag the first page onto the last, as ItemTouchHelper calls its callback.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(reorder.createItemTouchHelper(reorder)) as ItemTouchHelper.Callback
        val dragged = holder(0)
        // Replays a drag as ItemTouchHelper would: select the holder, move it over position 1 and
        // then 2, then clearView to end the drag.
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG)
        callback.onMove(grid, dragged, holder(1))
        callback.onMove(grid, dragged, holder(2))
        callback.clearView(grid, dragged)
        // The PDF is written from the engine's page order, so it shows the order the drag
        // produced.
        val pdf = Document.writePDF(File(Files.createTempDirectory("pdf").toFile(), "order.pdf"))!!
        // Each page is rendered and named by its middle colour; the first page, red, now comes
        // last.
        Loader.loadPDF(pdf).use { doc -> assertEquals(listOf("blue", "green", "red"), (0..2).map { PDFRenderer(doc).renderImage(it).middle() }) }
        // Delete the first page (blue), then open the second (red) in the editor.
        waitFor("the grid") { grid.childCount == 3 }
        holder(0).deleteButton.performClick()
        waitFor("two pages") { Document.pageCount() == 2 && grid.childCount == 2 }
        // Deleting position 0 removes blue from the engine too, leaving green and red.
        assertEquals(listOf("green", "red"), (1..2).map { enginePage(it).middle() })
        // Clicking a cell opens the editor on that page, which then becomes LibHelper's current
        // page 2.
        holder(1).itemView.performClick()
        waitFor("the editor") { activity.screen() is EditImageFragment }
        assertEquals(2, LibHelper.imageNAktPage())
        // Left before its pages were stored: its list is not set up on the gone view (on a device,
        // an uncaught exception ends the app).
        var crash: Throwable? = null
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Exceptions thrown on this thread while the fragment is added and removed are caught here
        // instead of ending the test run.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        val left = ReorderPagesFragment()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container_view, left).commitNow()
        // The fragment is removed with commitNow right after being added, so any work it posted
        // finds its view gone.
        activity.supportFragmentManager.beginTransaction().remove(left).commitNow()
        // Runs the posted work before the original handler is restored, so a crash in it would be
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertNull(crash)
    }

    @Test
    fun theLastPageDeletedEndsCancelledAndConfirmationFinishesOk() {
        val (activity, reorder) = open<ReorderPagesFragment>(1, R.id.orderPageButton)
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("the stamp") { grid.childCount == 1 }
        (grid.findViewHolderForAdapterPosition(0) as PageReorderAdapter.PageViewHolder).deleteButton.performClick()
        // Deleting the only page ends the activity with RESULT_CANCELED right away, with no wait.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        // A second activity with confirmPages set, which starts again from a fresh single-page
        // document.
        val (editor, editing) = startScreen(DocumentScannerConfiguration().apply {
            source = Source.IMAGE; autoCrop = false; confirmPages = true; sourceImages = pageFiles("a.jpg" to drawPage(colors[0]))
        }, ::EditImageFragment)
        waitFor("the editor") { editing.buttonsEnabled }
        shadowOf(editor).clickMenuItem(R.id.action_finish)
        waitFor("the confirmation") { (editor.screen() as? ReorderPagesFragment)?.isConfirmation == true }
        // Finishing from the confirmation screen ends with RESULT_OK and keeps the page.
        shadowOf(editor).clickMenuItem(R.id.action_finish)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(1, Document.pageCount())
    }
}
