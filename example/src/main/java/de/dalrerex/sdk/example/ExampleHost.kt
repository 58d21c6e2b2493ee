/*
 * Reads its launch intent once in onCreate: it starts the SDK with the key extra, then picks one
 * action by the "mode" extra. Any other or missing mode starts the document scanner. All five
 * result launchers are registered as property initializers. Their callbacks only print to standard
 * output. After a scan, the scan callback writes the pages held in Document to a PDF. The "out"
 * folder is read lazily through a getter, so it is resolved whenever a PDF is written.
 */
package de.dalrerex.sdk.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.contracts.BarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.BatchBarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.MultiBarcodeScanResultContract
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.dataextraction.DocumentDataReader
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.DocumentScannerConfiguration
import de.dalrerex.sdk.ui.Source
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentResult
import java.io.File

/**
 * The example host of the README's start: it does the host app's part and no more. It starts the
 * SDK, launches the document scanner ("scan"), photo payment ("payment") or a barcode scanner
 * ("barcode", "batch", "multi") with the files it is given (extras "mode", "files", "key", and
 * "out", the folder for PDFs) and prints what comes back; "read" and "pdf" call DocumentDataReader
 * and Document on the files.
 */
class ExampleHost : ComponentActivity() {
    /**
     * Registering in an initializer runs during construction, before the activity reaches STARTED,
     * which ActivityResultRegistry requires. The true argument lets writePDF overwrite an existing
     * scan.pdf.
     */
    private val scan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val pdf = Document.writePDF(File(out, "scan.pdf"), true)
            println("document scanner: RESULT_OK, ${Document.pageCount()} pages, PDF $pdf")
        } else println("document scanner: RESULT_CANCELED")
    }
    /**
     * A null result means the payment screen was left without data.
     */
    private val payment = registerForActivityResult(PhotoPaymentResult()) { data ->
        println("photo payment: ${data ?: "no data (cancelled)"}")
    }
    /**
     * A getter, so the intent is read at each use; without an "out" extra, PDFs go to filesDir.
     */
    private val out get() = intent.getStringExtra("out")?.let(::File) ?: filesDir
    private val barcode = registerForActivityResult(BarcodeScanResultContract()) { code ->
        println("barcode scanner: ${code?.let(::describe) ?: "nothing came back"}")
    }
    /**
     * The batch and multi contracts both deliver a list and share one printer; only the label
     * differs.
     */
    private val batch = registerForActivityResult(BatchBarcodeScanResultContract()) { printCodes("batch", it) }
    private val multi = registerForActivityResult(MultiBarcodeScanResultContract()) { printCodes("multi", it) }

    private fun describe(code: Barcode) = "${code.format} ${code.type} ${code.rawValue}"

    private fun printCodes(scanner: String, codes: List<Barcode>) {
        println("$scanner barcode scanner: ${codes.size} codes")
        codes.forEach { println("  ${describe(it)}") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key becomes an empty string. A refused key is only printed, and the selected
        // mode still runs.
        if (!DalrerexSDK.initSDK(application, intent.getStringExtra("key") ?: "")) {
            println("initSDK refused: ${DalrerexSDK.getLastError()}")
        }
        // absoluteFile resolves relative paths against the process working directory; no "files"
        // extra gives an empty list.
        val files = intent.getStringArrayExtra("files").orEmpty().map { File(it).absoluteFile }
        when (intent.getStringExtra("mode")) {
            "payment" -> payment.launch(PhotoPaymentConfiguration().apply {
                // The files are handed over as an ACTION_SEND_MULTIPLE share with file URIs in
                // EXTRA_STREAM; with no files the configuration keeps its defaults.
                if (files.isNotEmpty()) openWithIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { Uri.fromFile(it) }))
            })
            "barcode" -> barcode.launch(BarcodeScannerConfiguration())
            "batch" -> batch.launch(BatchBarcodeScannerConfiguration())
            "multi" -> multi.launch(MultiBarcodeScanConfiguration())
            "read" -> if (DocumentDataReader.loadFile(files.first().path)) {
                // "read" and "pdf" need at least one file, because files.first() throws on an
                // empty list.
                println("analyze: ${DocumentDataReader.analyze()}")
                println("text: ${DocumentDataReader.getText()}")
            } else println("loadFile refused: ${DalrerexSDK.getLastError()}")
            "pdf" -> if (Document.loadFile(files.first().path) && files.drop(1).all { Document.addPageFile(it.path) }) {
                val pdf = Document.writePDF(File(out, "document.pdf"), true)
                println("document: ${Document.pageCount()} pages, PDF $pdf")
            } else println("document refused: ${DalrerexSDK.getLastError()}")
            else -> {
                // With files, the scanner takes them as image input (Source.IMAGE) instead of
                // starting from its own source.
                val config = DocumentScannerConfiguration().apply {
                    if (files.isNotEmpty()) {
                        source = Source.IMAGE
                        sourceImages = files
                    }
                }
                // The configuration travels under the KClass's toString text, "class
                // de.dalrerex.sdk.ui.DocumentScannerConfiguration", as the extra key.
                scan.launch(ActivityDalrerex.newScanIntent(this).putExtra(DocumentScannerConfiguration::class.toString(), config))
            }
        }
    }
}
