package de.dalrerex.sdk.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.DocumentScannerConfiguration
import de.dalrerex.sdk.ui.Source
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentResult
import java.io.File

/**
 * The example host of the README's start: it does the host app's part and no more. It starts the
 * SDK, launches the document scanner ("scan") or photo payment ("payment") with the files it is
 * given (extras "mode", "files", "key") and prints what comes back.
 */
class ExampleHost : ComponentActivity() {
    private val scan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val pdf = Document.writePDF(File(filesDir, "scan.pdf"), true)
            println("document scanner: RESULT_OK, ${Document.pageCount()} pages, PDF $pdf")
        } else println("document scanner: RESULT_CANCELED")
    }
    private val payment = registerForActivityResult(PhotoPaymentResult()) { data ->
        println("photo payment: ${data ?: "no data (cancelled)"}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!DalrerexSDK.initSDK(application, intent.getStringExtra("key") ?: "")) {
            println("initSDK refused: ${DalrerexSDK.getLastError()}")
        }
        val files = intent.getStringArrayExtra("files").orEmpty().map { File(it).absoluteFile }
        if (intent.getStringExtra("mode") == "payment") {
            payment.launch(PhotoPaymentConfiguration().apply {
                if (files.isNotEmpty()) openWithIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { Uri.fromFile(it) }))
            })
        } else {
            val config = DocumentScannerConfiguration().apply {
                if (files.isNotEmpty()) {
                    source = Source.IMAGE
                    sourceImages = files
                }
            }
            scan.launch(ActivityDalrerex.newScanIntent(this).putExtra(DocumentScannerConfiguration::class.toString(), config))
        }
    }
}
