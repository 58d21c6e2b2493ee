/*
 * Tests the scan screen under Robolectric, using one drawn page picture as the camera image. start
 * builds the activity from newScanIntent with a DocumentScannerConfiguration, with onboarding and
 * auto-capture off unless a test switches them on, and then adds a ScanFragment. Tests drive its
 * buttons, menu, touches and dialogs and read the outcome from ImageManager, Document, the
 * fragment's views and the activity result. init draws the picture and points camera.image at it;
 * done destroys each recorded activity, clears the camera properties and deletes the picture.
 * StandInCamera and ImageManager keep state between screens, so some tests reset it first.
 */
package de.dalrerex.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.camera.core.StandInCamera
import androidx.fragment.app.commit
import androidx.preference.PreferenceManager
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The scan screen behind the licence check: the activity is started with its configuration, the
 * check refuses the key, and the ScanFragment is added as onCreate adds it after a passed check.
 * The camera stand-in shows a light page with lines (288 x 384 at 96, 128) on a dark 480 x 640
 * background.
 */
@RunWith(RobolectricTestRunner::class)
class ScanFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start; current and the result checks read the latest screen through it.
     */
    private lateinit var activity: ActivityDalrerex
    private lateinit var picture: File
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<ActivityDalrerex>>()

    @Before
    fun init() {
        // initSDK returns false for this key; this is the refused check.
        assertFalse(DalrerexSDK.initSDK(app, "ANY-KEY"))
        // The page's corners lie at (96, 128), (384, 128), (384, 512) and (96, 512), the points
        // the detection test expects. The bars run at y 200, 230 … 410, eight in all, inside the
        // page.
        val image = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(40, 40, 48); fillRect(0, 0, 480, 640)
            color = Color(235, 235, 225); fillRect(96, 128, 288, 384)
            color = Color.DARK_GRAY; for (y in 200..420 step 30) fillRect(130, y, 220, 8)
            dispose()
        }
        // A temporary file, deleted again in done.
        picture = File.createTempFile("page", ".png")
        ImageIO.write(image, "png", picture)
        System.setProperty("camera.image", picture.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // frames come with the clock, so the endless polygon animation can't hold the looper
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun done() {
        // the camera of each screen lets go with its activity
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        System.clearProperty("camera.image")
        // The torch test sets camera.flash; clearing it gives the next test a camera with flash
        // again.
        System.clearProperty("camera.flash")
        picture.delete()
    }

    /**
     * Advances the main-looper clock by ms and sleeps 10 ms of real time, so camera and worker
     * threads can deliver.
     */
    private fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(10)
    }

    /**
     * Polls for up to 60 seconds of real time and fails with the label of what it waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) { if (condition()) return; idle() }
        fail("timed out waiting for $what")
    }

    private fun start(configure: DocumentScannerConfiguration.() -> Unit = {}): ScanFragment {
        // Onboarding and auto-capture are set first and configure runs after them, so a test can
        // switch either back on.
        val config = DocumentScannerConfiguration().apply { onboarding = null; autoCapture = false; configure() }
        // The configuration travels in the intent under the string form of its class.
        val intent = ActivityDalrerex.newScanIntent(app).putExtra(DocumentScannerConfiguration::class.toString(), config)
        activity = Robolectric.buildActivity(ActivityDalrerex::class.java, intent).setup().also { started += it }.get()
        idle()
        val scan = ScanFragment()
        activity.supportFragmentManager.commit { setReorderingAllowed(true); add(R.id.fragment_container_view, scan) }
        idle()
        return scan
    }

    private val current get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view)

    private fun waitForCamera(scan: ScanFragment) {
        // as on a device, the screen is used once it is resumed and onResume's posted reset has run
        waitFor("the camera") { scan.camera != null && scan.isResumed }
        // One more idle, so the reset that onResume posts has run before the test acts.
        idle()
    }

    @Test
    fun liveDetectionFindsThePageInTheFrames() {
        // the camera waits for the scan hint: the screen is laid out first, as on a device
        val scan = start { onboarding = Onboarding() }
        activity.window.decorView.apply {
            // Lays the window out at 320 x 470 px, so the preview has a size before the scan-hint
            // dialog is dismissed.
            measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
            layout(0, 0, 320, 470)
        }
        ShadowDialog.getLatestDialog().dismiss()
        waitForCamera(scan)
        // Clears any quad left from earlier frames, so the one awaited comes from this screen.
        ImageManager.currentRectangle.reset()
        waitFor("a detected quad") { !ImageManager.currentRectangle.isEmpty2() }
        // each corner of the quad drawn where the preview (centre-cropped) shows the page's corner
        val preview = scan.views!!.previewView
        assertTrue(preview.width > 0)
        // A centre crop scales by the larger ratio. For a 320 x 470 preview that is 0.734, so
        // corner 0 at x 96 maps to 160 + (96 - 240) × 0.734 ≈ 54.
        val scale = maxOf(preview.width / 480f, preview.height / 640f)
        listOf(96 to 128, 384 to 128, 384 to 512, 96 to 512).forEachIndexed { i, (x, y) ->
            val corner = ImageManager.getPreviewPoint(i)
            // Each corner may be off by up to a 40th of the preview's width or height.
            assertEquals("x of corner $i", preview.width / 2 + (x - 240) * scale, corner.x.toFloat(), preview.width / 40f)
            assertEquals("y of corner $i", preview.height / 2 + (y - 320) * scale, corner.y.toFloat(), preview.height / 40f)
        }
        // The overlay draws with the fragment's polygon drawable.
        assertTrue(scan.views!!.overlay.background === scan.polygonOverlay)
    }

    @Test
    fun autoCaptureTakesTheStablePageAndSinglePageModeEndsOk() {
        // Auto-capture, single page and no editing: the first stable page ends the activity with
        // RESULT_OK.
        start { autoCapture = true; multiPage = false; allowPageEditing = false }
        waitFor("the activity to end") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1, Document.pageCount())
        val page = ImageIO.read(Document.getImageBytes(1)!!.inputStream())
        // the page cut out upright: 288 x 384 and light all over
        assertTrue(page.getRGB(3, 3) shr 8 and 0xff > 180)
        assertTrue(page.getRGB(page.width - 4, page.height - 4) shr 8 and 0xff > 180)
    }

    /**
     * 360 x 640 dp at xhdpi gives a 720 x 1280 px screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun captureButtonAddsPagesAndFinishOpensTheEditor() {
        // a phone-shaped screen: the preview shows a centre crop of the picture
        val scan = start()
        waitForCamera(scan)
        for (n in 1..2) {
            waitFor("a detected quad") { !ImageManager.currentRectangle.isEmpty2() }
            scan.views!!.captureButton.performClick()
            // A page counts as done once Document holds it, the badge shows its number and the
            // batch worker has no element left.
            waitFor("page $n") { Document.pageCount() == n && scan.badgeDrawable!!.number == n && WorkerBatch.mBatchElements.isEmpty() }
            // cut to the page of the picture (288 x 384)
            val page = ImageIO.read(Document.getImageBytes(n)!!.inputStream())
            assertEquals(288f, page.width.toFloat(), 12f)
            assertEquals(384f, page.height.toFloat(), 12f)
            // The next capture is pressed only once the capture status has dropped below
            // TAKE_PICTURE.
            waitFor("the camera to re-arm") { ImageManager.captureStatus < ImageManager.CaptureStatus.TAKE_PICTURE }
        }
        // After pages are captured, finishing opens the editor and does not end the activity.
        assertEquals(View.VISIBLE, scan.views!!.finishButtonLayout.visibility)
        scan.views!!.finishButton.performClick()
        waitFor("the editor") { current is EditImageFragment }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun torchTurnsOnAndOffOrTellsThereIsNoFlash() {
        val scan = start()
        waitForCamera(scan)
        val torch = scan.views!!.torchButton
        torch.performClick(); idle()
        // Torch state 1 is on and 0 is off, as in CameraX's TorchState.
        assertEquals(1, scan.camera!!.cameraInfo.torchState.value)
        assertTrue(torch.isSelected)
        torch.performClick(); idle()
        assertEquals(0, scan.camera!!.cameraInfo.torchState.value)
        assertFalse(torch.isSelected)
        // With camera.flash set to none, the camera reports no flash: a toast appears and the
        // torch stays off.
        System.setProperty("camera.flash", "none")
        torch.performClick(); idle()
        assertEquals(app.getString(R.string.dalrerex__sdk_no_flash_available), ShadowToast.getTextOfLatestToast())
        assertEquals(0, scan.camera!!.cameraInfo.torchState.value)
    }

    @Test
    fun tapFocusesTheCameraThere() {
        val scan = start()
        waitForCamera(scan)
        val preview = scan.views!!.previewView
        // the one camera keeps the last action of an earlier test in this JVM
        StandInCamera.focusAction = null
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, preview.width / 4f, preview.height / 2f, 0))
        idle()
        val point = StandInCamera.focusAction!!.meteringPoints.single()
        // A tap at a quarter of the width and half the height gives the metering point (0.25,
        // 0.5).
        assertEquals(0.25f, point.x, 0.01f)
        assertEquals(0.5f, point.y, 0.01f)
    }

    @Test
    fun menuSwitchesTheCaptureModeAndOpensTheScanTips() {
        // Both menu items need their settings: the capture-mode switch and a ScanTips object.
        val scan = start { allowCaptureModeSetting = true; scanTips = de.dalrerex.sdk.ui.scantips.ScanTips() }
        waitForCamera(scan)
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_captureMode))
        // Auto-capture started off, so the switch turns it on, and the waitFor below checks that
        // the choice is saved in the default preferences.
        assertTrue(DeviceConfig.bAutomatischAusloesen)
        waitFor("the setting kept") {
            PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DalrerexAutoCapture", false)
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_scan_help))
        waitFor("the scan tips") { current is CyvaBex.scantips.ScanTipsFragment }
        val list = (current as CyvaBex.scantips.ScanTipsFragment).recyclerView
        // The tips list shows exactly the configured items.
        assertEquals(ActivityDalrerex.documentScannerConfiguration.scanTips!!.items!!.size, list.adapter!!.itemCount)
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        waitFor("back to the scan screen") { current is ScanFragment }
    }

    @Test
    fun scanHintPopupShowsOnceUntilReset() {
        val hint = app.getString(R.string.dalrerex__sdk_scantip_3_message)
        // Counts the shown dialogs whose message is the scan-hint text.
        fun hints() = ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(android.R.id.message)?.text == hint }
        val first = start { onboarding = Onboarding() }
        assertEquals(1, hints())
        idle(500)
        // Half a second after the hint appears there is still no camera; the camera starts only
        // once the hint is dismissed.
        assertNull(first.camera)
        ShadowDialog.getLatestDialog().dismiss()
        waitForCamera(first)
        // A second screen brings up its camera without a new hint.
        waitForCamera(start { onboarding = Onboarding() })
        assertEquals(1, hints())
        // Resets only the scan hint, so the third screen shows it again.
        Onboarding().reset(false, true)
        start { onboarding = Onboarding() }
        assertEquals(2, hints())
    }

    @Test
    fun importButtonMakesThePickedImagesPages() {
        // CAMERA_IMPORT makes the gallery button visible.
        val scan = start { source = Source.CAMERA_IMPORT }
        val import = scan.views!!.galleryButton
        assertEquals(View.VISIBLE, import.visibility)
        import.performClick(); idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val second = File(picture.path + ".png").apply { writeBytes(picture.readBytes()); deleteOnExit() }
        val uris = listOf(Uri.fromFile(picture), Uri.fromFile(second))
        // The two Uris arrive as a multi-item ClipData, as from a multi-select picker, and both
        // become pages before the editor opens.
        val data = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
        waitFor("the editor with two pages") { current is EditImageFragment && Document.pageCount() == 2 }
    }

    @Test
    fun refusedCameraPermissionEndsCancelledAfterTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        start()
        waitFor("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the request with -1, PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        val text = app.getString(R.string.dalrerex__sdk_error_cameraPermission)
        waitFor("the permission dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == text }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The positive button opens the app's details settings and ends the activity with
        // RESULT_CANCELED.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the activity to end") { activity.isFinishing }
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun upGoesBackInAddPageModeElseEndsCancelled() {
        start { textConfig.textTitleScanPage = "Scan" }
        activity.supportFragmentManager.commit {
            // A second ScanFragment in add-page mode goes onto the back stack above the first.
            replace(R.id.fragment_container_view, ScanFragment().apply { isAddPage = true }); addToBackStack(null)
        }
        idle()
        // Up in add-page mode pops back to the first scan screen; up there ends the activity with
        // RESULT_CANCELED.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        waitFor("the first scan screen back") { (current as? ScanFragment)?.isAddPage == false }
        assertFalse(activity.isFinishing)
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
