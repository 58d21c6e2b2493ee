/*
 * Loads a document into the native engine from a path, a content Uri or a byte array, and picks
 * the route by file type. Images and XML go straight to LibHelper's loaders, and PDFs reset the
 * scan stack and are rendered by PdfRenderer. HEIC from a Uri is re-encoded as JPEG first. Every
 * load calls init first, and each failure is reported through LibHelper.setLastError, whose result
 * becomes the return value. After loading, a caller can set an AnalyzeConfiguration, run analyze
 * and read the recognized text per page.
 */
package de.dalrerex.sdk.dataextraction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.annotation.Keep
import de.dalrerex.sdk.DalrerexSDK
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

@Keep
object DocumentDataReader {

    /**
     * These are the upper-case extensions that count as images, and both classifiers compare
     * against them after upper-casing.
     */
    private val imageFileExt = arrayOf("BMP", "JPEG", "JPG", "PNG", "TIFF", "TIF")

    @JvmStatic
    fun init() {
        WorkerOCR.init()
    }

    /**
     * Classifies by the text after the last dot of the name, ignoring case; a name without a dot
     * has an empty extension and is INVALID.
     */
    private fun getFileType(fileName: String): FileType {
        val extension: String = File(fileName).extension.uppercase()
        return when {
            imageFileExt.contains(extension) -> FileType.IMAGE
            extension == "HEIC" -> FileType.HEIC
            extension == "PDF" -> FileType.PDF
            else -> FileType.INVALID
        }
    }

    private fun getFileTypeFromExtension(extension: String): FileType {
        // Blank input is INVALID at once; otherwise, for example, " .pdf" trims to "PDF".
        if (extension.isBlank())
            return FileType.INVALID
        // strip leading/trailing dots, whitespace and other control or punctuation chars up to '.'
        val ext = extension.uppercase().trim { it <= '.' }
        return when {
            imageFileExt.contains(ext) -> FileType.IMAGE
            ext == "HEIC" -> FileType.HEIC
            ext == "PDF" -> FileType.PDF
            else -> FileType.INVALID
        }
    }

    @JvmStatic
    @JvmOverloads
    fun loadFile(path: String, password: String? = null): Boolean {
        init()
        val fileType = getFileType(path)
        // HEIC paths are not handled on this route and end in the else branch with "unknown
        // error".
        when (fileType) {
            FileType.PDF -> {
                val fis = FileInputStream(path)
                val fileBytes = fis.readBytes()
                fis.close()
                // Every PDF route calls initScanStapel right before PdfRenderer.renderFile, and
                // new routes should keep that order.
                LibHelper.initScanStapel()
                return PdfRenderer.renderFile(fileBytes, password)
            }
            FileType.IMAGE -> {
                // Images are passed by path, so the native side reads the file itself.
                return LibHelper.libLoadFile(path)
            }
            FileType.INVALID -> {
                return LibHelper.setLastError(
                    LibHelper.enError.DataNotValid.ordinal,
                    "filetype not supported"
                )
            }
            else -> {
                return LibHelper.setLastError(
                    LibHelper.enError.DataNotValid.ordinal,
                    "unknown error"
                )
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun loadFile(uri: Uri, password: String? = null): Boolean {
        init()
        try {
            // The resolver's MIME type wins, and the path's extension is consulted only when the
            // resolver gives null.
            var mimeType = DalrerexSDK.context.contentResolver.getType(uri)
            if (mimeType == null && uri.path != null) {
                // Takes the text after the last dot, so "/docs/scan.PDF" gives "PDF" and is looked
                // up as "pdf"; with no dot, lastIndexOf is -1 and the whole path is used.
                val extension = uri.path!!.substring(uri.path!!.lastIndexOf(".") + 1)
                mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension.lowercase())
            }
            if (mimeType != null) {
                // "image/jpg" is normalized to "image/jpeg" before the extension lookup.
                if (mimeType.equals("image/jpg", true)) {
                    mimeType = "image/jpeg"
                }
                // The MIME type is turned back into an extension so that every source shares
                // getFileTypeFromExtension; for example, application/pdf yields pdf.
                val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (fileExtension != null) {
                    val fileType = getFileTypeFromExtension(fileExtension)
                    // An X-Rechnung (XML) goes to the engine as it is, like an image.
                    if (fileType == FileType.IMAGE || fileExtension == "xml") {
                        val fis = DalrerexSDK.context.contentResolver.openInputStream(
                            uri
                        ) ?: return LibHelper.setLastError(
                            LibHelper.enError.FileIo.ordinal,
                            "error opening image stream"
                        )
                        // use closes the stream even when reading fails.
                        val fileBytes = fis.use { it.readBytes() }
                        return LibHelper.libLoad(fileBytes, fileExtension)
                    } else if (fileType == FileType.HEIC) {
                        // HEIC is decoded to a Bitmap, re-encoded as JPEG and handed over with the
                        // "jpg" extension.
                        val bitmap = getBitmap(DalrerexSDK.context, uri)
                        val fileBytes = getBytes(bitmap)
                        return LibHelper.libLoad(fileBytes, "jpg")
                    } else if (fileType == FileType.PDF) {
                        val fis = DalrerexSDK.context.contentResolver.openInputStream(
                            uri
                        ) ?: return LibHelper.setLastError(
                            LibHelper.enError.FileIo.ordinal,
                            "error opening pdf stream"
                        )
                        val fileBytes = fis.use { it.readBytes() }
                        LibHelper.initScanStapel()
                        return PdfRenderer.renderFile(fileBytes, password)
                    } else if (fileType == FileType.INVALID) {
                        return LibHelper.setLastError(
                            LibHelper.enError.DataNotValid.ordinal,
                            "filetype not supported"
                        )
                    } else {
                        return LibHelper.setLastError(
                            LibHelper.enError.DataNotValid.ordinal,
                            "unknown error"
                        )
                    }
                } else {
                    return LibHelper.setLastError(
                        LibHelper.enError.DataNotValid.ordinal,
                        "filetype not supported"
                    )
                }
            } else {
                return LibHelper.setLastError(
                    LibHelper.enError.DataNotValid.ordinal,
                    "filetype not supported"
                )
            }
        } catch (ex: FileNotFoundException) {
            return LibHelper.setLastError(
                LibHelper.enError.FileIo.ordinal,
                "FileNotFoundException for uri: $uri"
            )
        } catch (ex: IOException) {
            return LibHelper.setLastError(
                LibHelper.enError.FileIo.ordinal,
                "IOException for uri: $uri"
            )
        }
    }

    @JvmStatic
    @JvmOverloads
    fun loadFile(bytes: ByteArray, fileExtension: String, password: String? = null): Boolean {
        init()
        // Unlike the Uri route, HEIC bytes fall through to "unknown error" here, and XML
        // classifies as INVALID.
        val fileType = getFileTypeFromExtension(fileExtension)
        if (fileType == FileType.IMAGE) {
            return LibHelper.libLoad(bytes, fileExtension)
        } else if (fileType == FileType.PDF) {
            LibHelper.initScanStapel()
            return PdfRenderer.renderFile(bytes, password)
        } else if (fileType == FileType.INVALID) {
            return LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "filetype not supported"
            )
        } else {
            return LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "unknown error"
            )
        }
    }

    @JvmStatic
    fun setAnalyzeConfiguration(analyzeConfiguration: AnalyzeConfiguration): Boolean {
        // The unsigned flags are passed as an Int; with masks 1, 2 and 8 the value is at most 11.
        return LibHelper.analyzeConfig(analyzeConfiguration.flags.toInt(), analyzeConfiguration.ownIBAN)
    }

    @JvmStatic
    fun analyze(): String {
        // Pages the scanner put into the engine wait for the OCR worker too.
        init()
        // A null from the native call becomes an empty string.
        return LibHelper.analyze() ?: ""
    }

    @JvmStatic
    @JvmOverloads
    fun getText(pageNumber: Int = -1): String {
        return LibHelper.fulltextGetText(pageNumber)
    }

    @Suppress("DEPRECATION")
    private fun getBitmap(context: Context, uri: Uri): Bitmap {
        // ImageDecoder exists from API 28, and older devices use the deprecated MediaStore call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source: ImageDecoder.Source =
                ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }
    }

    private fun getBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality 100 keeps the JPEG as close to the decoded image as the format allows; the
        // bitmap is recycled right after, so callers must not use it again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        bitmap.recycle()
        val bArray: ByteArray = stream.toByteArray()
        stream.close()
        return bArray
    }

    @Keep
    enum class FileType {
        IMAGE, PDF, HEIC, INVALID
    }
}
