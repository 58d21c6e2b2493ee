/*
 * Robolectric tests that start ActivityDalrerex after initSDK has refused the key, and check the
 * trial-license path. That path is an alert dialog with a message, a positive button that opens
 * the trial page as an ACTION_VIEW intent, and the activity finishing with RESULT_CANCELED.
 * startRefused holds these shared steps and returns the activity and the message. The two tests
 * differ in how they build the intent and in what they check about the message and the result.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The start as a caller makes it: the licence is refused, the trial message, the trial page, cancelled. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun init() {
        // Every test needs initSDK to return false: with the key refused, the activity shows the
        // dialog and no fragment.
        assertFalse(DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "ANY-KEY"))
    }

    /** Starts the activity, answers the trial message and returns it with the message shown. */
    private fun startRefused(intent: Intent): Pair<Activity, String> {
        val activity = Robolectric.buildActivity(ActivityDalrerex::class.java, intent).setup().get()
        // Idling the main looper runs the posted work that shows the dialog before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Get Trial License", button.text.toString())
        button.performClick()
        // This lets tasks posted by the click run if they are delayed by up to 300 ms, before the
        // started intent and the finishing state are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://sdk.vendor.example/TrialLicense"), view.data)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        return activity to message
    }

    @Test
    fun documentScannerShowsTheTrialMessageAndEndsCancelled() {
        val context = RuntimeEnvironment.getApplication()
        val config = DocumentScannerConfiguration().apply { source = Source.IMAGE }
        // The extra's key is the KClass's toString(), so it must be the same key the activity
        // reads the configuration under.
        val intent = ActivityDalrerex.newScanIntent(context).putExtra(DocumentScannerConfiguration::class.toString(), config)
        val (_, message) = startRefused(intent)
        assertTrue(message, message.contains("trial license", ignoreCase = true))
        // The dialog text is not enough on its own here: the recorded error code must also be the
        // ordinal of TrialLicenseInvalid.
        assertEquals(LibHelper.enError.TrialLicenseInvalid.ordinal, LibHelper.lastErrorCode)
    }

    @Test
    fun photoPaymentShowsTheTrialMessageAndGivesNoData() {
        val contract = PhotoPaymentResult()
        val intent = contract.createIntent(RuntimeEnvironment.getApplication(), PhotoPaymentConfiguration())
        val (activity, message) = startRefused(intent)
        assertEquals(DalrerexSDK.getLastError(), message)
        // A cancelled result with no data must parse to null rather than to an empty payment
        // result.
        assertNull(contract.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent))
    }
}
