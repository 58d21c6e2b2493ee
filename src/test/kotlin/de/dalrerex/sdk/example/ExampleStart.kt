package de.dalrerex.sdk.example

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.dalrerex.sdk.ui.ActivityDalrerex
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the example host under Robolectric, which plays the device and the user: it starts what
 * the host launches, answers each dialog with its positive button, prints what is shown and
 * opened, and hands the result back to the host. Not a test (surefire runs it only by name):
 * mvn -B -ntp test -Dtest=ExampleStart -Dexample.args="scan page1.jpg page2.jpg"
 */
@RunWith(RobolectricTestRunner::class)
class ExampleStart {
    @Test
    fun start() {
        val args = System.getProperty("example.args", "scan").trim().split(Regex("\\s+"))
        val app = RuntimeEnvironment.getApplication()
        println("example host: ${args.joinToString(" ")}")
        val hostIntent = Intent(app, ExampleHost::class.java).putExtra("mode", args[0])
            .putExtra("files", args.drop(1).toTypedArray()).putExtra("key", System.getProperty("example.key", ""))
        val host = Robolectric.buildActivity(ExampleHost::class.java, hostIntent).setup().get()
        val launched = shadowOf(host).nextStartedActivity
        val sdk = Robolectric.buildActivity(ActivityDalrerex::class.java, launched).setup().get()
        var answered: AlertDialog? = null
        for (step in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            if (dialog != null && dialog !== answered && dialog.isShowing) {
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                println("shown: ${dialog.findViewById<TextView>(android.R.id.message)?.text} [${button.text}]")
                answered = dialog
                button.performClick()
            }
            shadowOf(sdk).nextStartedActivity?.let { println("opened: ${it.action} ${it.data ?: it.component?.className}") }
            if (sdk.isFinishing) break
        }
        shadowOf(host).receiveResult(launched, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
    }
}
