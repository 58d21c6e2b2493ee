package de.dalrerex.sdk.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.dalrerex.sdk.barcode.JpegYuvImage
import de.dalrerex.sdk.dalrerex_sdk_barcode.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs the example host under Robolectric, which plays the device and the user: the camera sees
 * the first file, the camera permission is granted, it starts what the host launches, answers
 * each dialog with its positive button, in a batch or multi barcode scan presses the sheet's done
 * button once the codes are listed, prints what is shown and opened, and hands the result back to
 * the host, which writes its PDFs to target/example (-Dexample.out=...). Not a test (surefire runs it
 * only by name):
 * mvn -B -ntp test -Dtest=ExampleStart -Dexample.args="scan page1.jpg page2.jpg"
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegYuvImage::class])
class ExampleStart {
    @Test
    fun start() {
        val args = System.getProperty("example.args", "scan").trim().split(Regex("\\s+"))
        val app = RuntimeEnvironment.getApplication()
        println("example host: ${args.joinToString(" ")}")
        args.getOrNull(1)?.let { System.setProperty("camera.image", File(it).absolutePath) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val hostIntent = Intent(app, ExampleHost::class.java).putExtra("mode", args[0])
            .putExtra("files", args.drop(1).toTypedArray()).putExtra("key", System.getProperty("example.key", ""))
            .putExtra("out", File(System.getProperty("example.out", "target/example")).absoluteFile.apply { mkdirs() }.path)
        val host = Robolectric.buildActivity(ExampleHost::class.java, hostIntent).setup().get()
        val launched = shadowOf(host).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val sdk = Robolectric.buildActivity(Class.forName(launched.component!!.className) as Class<Activity>, launched).setup().get()
        var answered: AlertDialog? = null
        var listed = ""
        var listedSince = 0
        for (step in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            if (dialog != null && dialog !== answered && dialog.isShowing) {
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                println("shown: ${dialog.findViewById<TextView>(android.R.id.message)?.text} [${button.text}]")
                answered = dialog
                button.performClick()
            }
            shadowOf(sdk).nextStartedActivity?.let { println("opened: ${it.action} ${it.data ?: it.component?.className}") }
            if (args[0] == "batch" || args[0] == "multi") {
                // the codes are listed when no new one has come for a second
                val count = sdk.findViewById<TextView>(R.id.codes_text_bottom_sheet).text.toString()
                if (count != listed) { listed = count; listedSince = step }
                else if (!count.startsWith("0 ") && step - listedSince >= 10) {
                    println("listed: $count")
                    sdk.findViewById<TextView>(R.id.done_text_bottom_sheet).performClick()
                }
            }
            if (sdk.isFinishing) break
        }
        shadowOf(host).receiveResult(launched, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
    }
}
