/*
 * Imports new pages into the edited document, either from content URIs collected by
 * ActivityDalrerex or from the configured source image files. The bytes of each item go through
 * fragment.processImageBytes on the IO dispatcher. The failures are counted and reported together
 * with the total. Afterwards the fragment's flags are reset, the URI list is cleared and progress
 * is hidden. An exception marks the fragment's import as failed and hands the error text to
 * FragmentFinishTask on the main scope.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import CyvaBex.barcode.FragmentFinishTask
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ImportImageOnDemandCoroutine(private val fragment: EditImageFragment) {
    suspend fun run() {

        try {

            // When busy is already set, a run only proceeds if fresh URIs are waiting. This blocks
            // a repeated import of the configured source files.
            if (fragment.busy && ActivityDalrerex.importedImageUris.isEmpty()) {
                return
            }

            fragment.binding!!.imageView.showProgress()
            // If the fragment is not an image source and no URIs are pending, nothing is imported,
            // but the flags below are still updated and progress is hidden.
            if (fragment.isImageSource || !ActivityDalrerex.importedImageUris.isEmpty()) {
                fragment.sessionFlag = true

                var iFailed = 0
                withContext(Dispatchers.IO) {

                    // A gallery source or any pending URI selects the URI path; otherwise the
                    // configured sourceImages files are read.
                    if ((ActivityDalrerex.documentScannerConfiguration.source == Source.GALLERY || ActivityDalrerex.documentScannerConfiguration.source == Source.GALLERY_MULTIPLE) || (!ActivityDalrerex.importedImageUris.isEmpty())) {

                        // Positioning is skipped for an empty document, where there is no current
                        // page.
                        if (de.dalrerex.sdk.Document.pageCount() > 0) {
                            LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                        }

                        for (pageAddUri in ActivityDalrerex.importedImageUris) {
                            val inputStream = fragment.activity?.contentResolver?.openInputStream(pageAddUri)
                            // use closes the stream after reading; if no stream could be opened,
                            // null bytes are passed on to processImageBytes.
                            val bytes = inputStream?.use { it.readBytes() }
                            val importOk = fragment.processImageBytes(bytes)
                            if (!importOk) {
                                iFailed++
                            }
                        }
                        // Example: three URIs with one rejected by processImageBytes report (1,
                        // 3).
                        fragment.importImageOnDemand(iFailed, ActivityDalrerex.importedImageUris.size)
                    } else {
                        for (file in ActivityDalrerex.documentScannerConfiguration.sourceImages) {
                            // Uppercasing lets an extension such as "heic" take the HEIC branch.
                            val fileFormat = file.extension.uppercase()
                            if (fileFormat == "HEIC") {
                                // HEIC images are decoded and re-encoded as JPEG
                                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                                val bytes = bitmap?.let { bm ->
                                    val stream = ByteArrayOutputStream()
                                    // HEIC files are re-encoded as JPEG at quality 100 before
                                    // processing; a file BitmapFactory cannot decode yields null
                                    // bytes.
                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                    bm.recycle()
                                    val byteArray = stream.toByteArray()
                                    stream.close()
                                    byteArray
                                }
                                val importOk = fragment.processImageBytes(bytes)
                                if (!importOk) {
                                    iFailed++
                                }
                                bitmap?.recycle()
                            } else {
                                val importOk = fragment.processImageBytes(file.readBytes())
                                if (!importOk) {
                                    iFailed++
                                }
                            }
                        }
                        // The total is the full sourceImages size, so skipped or failed files are
                        // counted only in iFailed.
                        fragment.importImageOnDemand(iFailed, ActivityDalrerex.documentScannerConfiguration.sourceImages.size)
                    }
                }
            }

            fragment.sessionFlag = false
            // Setting busy makes later runs return at the top unless new URIs arrive.
            fragment.busy = true
            // Clearing the URIs stops the same items from being imported again on the next run.
            ActivityDalrerex.clearImageImportUris()

            fragment.binding!!.imageView.hideProgress()
        } catch (ex: Exception) {

            val txtError = fragment.context?.getString(R.string.dalrerex__sdk_error_loading_page)
            val err = "FragmentEditImage importImageOnDemand() Exception: $ex"
            fragment.importFailed = true
            // The finish task is launched and not awaited, so run returns right away.
            MainScope().launch {
                FragmentFinishTask(fragment, txtError, err).run()
            }

        }
    }
}
