/*
 * Turns PDF bytes into page images for OCR and hands the whole file to the native library.
 * renderFirstPageAsBitmap makes one white-backed preview of page 0 and closes the document in its
 * finally block. renderFile renders each page to a JPEG, queues it on WorkerOCR and polls until
 * WorkerOCR reports finished. It then writes the original bytes to a cache file and passes that
 * path and the page count to LibHelper.libLoadDocFile. The wait only ends once WorkerOCR's thread,
 * started by its init, has drained the queue.
 */
package de.dalrerex.sdk.dataextraction

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Size
import com.shockwave.pdfium.PdfPasswordException
import com.shockwave.pdfium.PdfiumCore
import de.dalrerex.sdk.DalrerexSDK
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.max

internal object PdfRenderer {
    /**
     * Created once, on first use of this object, from DalrerexSDK.context.
     */
    val pdfiumCore = PdfiumCore(DalrerexSDK.context)

    /** Renders the first page with its longest side = size px on white (the UI calls it by reflection). */
    @JvmStatic
    fun renderFirstPageAsBitmap(uri: Uri, password: String?, size: Int): Bitmap? {
        // Reads the whole stream into memory, and returns null when the resolver yields no stream.
        val bytes = DalrerexSDK.context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val document = pdfiumCore.newDocument(bytes, password)
        try {
            pdfiumCore.openPage(document, 0)
            val pageSize = pdfiumCore.getPageSize(document, 0)
            // Example: a 612x792 page with size 1000 gives a scale of 1000/792 ≈ 1.263 and a
            // bitmap of 772x1000.
            val scale = size.toDouble() / max(pageSize.width, pageSize.height)
            val bitmap = Bitmap.createBitmap((pageSize.width * scale).toInt(), (pageSize.height * scale).toInt(), Bitmap.Config.ARGB_8888)
            // The page is rendered over this fill, so transparent areas come out white.
            bitmap.eraseColor(Color.WHITE)
            pdfiumCore.renderPageBitmap(document, bitmap, 0, 0, 0, bitmap.width, bitmap.height)
            return bitmap
        } finally {
            pdfiumCore.closeDocument(document)
        }
    }

    /** Render pdf from a byte array */
    fun renderFile(pdfBytes: ByteArray, password: String?): Boolean {
        try {
            val document = pdfiumCore.newDocument(pdfBytes, password)
            val numPages = pdfiumCore.getPageCount(document)
            // Pages are 0-based here, but each queued item carries p + 1.
            for (p in 0..<numPages) {
                try {
                    pdfiumCore.openPage(document, p)
                    val pageSize = pdfiumCore.getPageSize(document, p)
                    // calculate the scale based on the maximum size of an A4 page at 300 dpi
                    val scale =
                        3508.0 / max(pageSize.width, pageSize.height)
                    // Example: an A4 page of 595x842 gives a scale of 3508/842 ≈ 4.166 and an
                    // image of about 2479x3508 pixels.
                    val intrinsic = Size(
                        (pageSize.width * scale).toInt(),
                        (pageSize.height * scale).toInt()
                    )
                    val bitmap =
                        Bitmap.createBitmap(intrinsic.width, intrinsic.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.WHITE)
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                    pdfiumCore.renderPageBitmap(
                        document,
                        bitmap, p, 0, 0,
                        bitmap.width, bitmap.height
                    )

                    val outputStream = ByteArrayOutputStream()
                    // Passing true sets WorkerOCR's started flag, so finished() stays false until
                    // the worker empties the queue.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    WorkerOCR.addItem(
                        WorkerOCRItem(p + 1, outputStream.toByteArray()),
                        true
                    )
                    outputStream.close()
                    // Frees each page's pixel memory before the next page is rendered.
                    bitmap.recycle()
                } catch (e: OutOfMemoryError) {
                    // Avoid crash if not enough memory
                    // but log the reason
                    LibHelper.writeTrace(
                        Logger.TraceLevel.TRACELEVEL_ERROR.level,
                        "PDFRenderer renderFile renderPage $p failed due to OutOfMemoryError"
                    )
                } catch (e: Exception) {
                    // A failing page is logged and skipped; the other pages still render and are
                    // still counted in numPages.
                    LibHelper.writeTrace(
                        Logger.TraceLevel.TRACELEVEL_ERROR.level,
                        "PDFRenderer renderFile renderPage $p failed due to Exception: ${e.message}"
                    )
                }
            }

            var openFailed = false
            while (!WorkerOCR.finished()) {
                // Polls every 100 ms while OCR items are still pending.
                Thread.sleep(100)
            }

            // The file has a fixed name in cacheDir, so each call overwrites it; mode "wt"
            // truncates it first.
            val uri =
                Uri.fromFile(File(DalrerexSDK.context.cacheDir, "TempPDF.pdf"))
            val outputStream =
                DalrerexSDK.context.contentResolver.openOutputStream(uri, "wt")
            outputStream.use { stream ->
                stream?.write(pdfBytes) ?: run {
                    // A null stream leaves nothing written, so the load is skipped.
                    openFailed = true
                    LibHelper.writeTrace(
                        Logger.TraceLevel.TRACELEVEL_ERROR.level,
                        "PDFRenderer renderFile openOutputStream null"
                    )
                }
            }
            pdfiumCore.closeDocument(document)

            if (openFailed) {
                return false // return if wt open fails
            } else {
                // Passes the page count reported by pdfium, including any pages that failed to
                // render.
                return LibHelper.libLoadDocFile(
                    uri.path!!,
                    DocumentDataReader.FileType.PDF.ordinal,
                    numPages
                )
            }

        } catch (e: PdfPasswordException) {

            // A wrong or missing password reaches the caller as a SecurityException whose message
            // depends on whether a password was given.
            throw SecurityException(
                if (password.isNullOrBlank()) "Password is empty. Please provide a valid password." else "The entered password is invalid."
            )
        } catch (e: IOException) {
            LibHelper.writeTrace(
                Logger.TraceLevel.TRACELEVEL_ERROR.level,
                "PDFRenderer renderFile IOException: ${e.message}"
            )
            // I/O failures are logged and reported as false rather than thrown.
            return false
        } catch (e: Exception) {
            LibHelper.writeTrace(
                Logger.TraceLevel.TRACELEVEL_ERROR.level,
                "PDFRenderer renderFile Exception: ${e.message}"
            )
            return false
        }
    }
}
