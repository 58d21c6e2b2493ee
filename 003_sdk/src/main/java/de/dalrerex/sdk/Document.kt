package de.dalrerex.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

/**
 * Provide functions related to the entire document.
 */
object Document {

    /**
     * Only the ordinal is passed to LibHelper, so reordering or inserting constants changes which
     * format the native side receives.
     */
    enum class PDFPageFormat {
        FIT_TO_PAGES,
        A4,
        A4_LANDSCAPE,
        A5,
        A5_LANDSCAPE,
        LETTER,
        LETTER_LANDSCAPE,
        LEGAL,
        LEGAL_LANDSCAPE
    }

    /**
     * write all pages to a pdf file
     * @param file: file to write to
     * @param overwrite: overwrite file if it already exists
     * @param pageFormat: optionally create a pdf with A4, A5, .. pages
     */
    @JvmStatic
    @JvmOverloads
    fun writePDF(
        file: File,
        overwrite: Boolean = true,
        pageFormat: PDFPageFormat = PDFPageFormat.FIT_TO_PAGES
    ): File? {
        // The file must have a parent directory: a bare name such as "out.pdf" has a null parent
        // and throws here. The result is null when LibHelper returns no path.
        return LibHelper.writePDF(file.parent!!, file.name, overwrite, pageFormat.ordinal)?.let {
            File(it)
        }
    }

    /**
     * write a single page to an image file format
     * @param page: the page to write
     * @param file: the file image of a page. The image file format is defined by the filename
     */
    @JvmStatic
    fun writeImage(page: Int, file: File): File? {
        return LibHelper.writeImage(page, file.absolutePath, 1)?.let {
            File(it)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getImage(
        page: Int,
        options: BitmapFactory.Options? = null,
        pageSourceType: PageSourceType = PageSourceType.CUT_FILTER
    ): Bitmap? {
        // The result is null when LibHelper returns no bytes, or when BitmapFactory cannot decode
        // them.
        return LibHelper.getImage(page, pageSourceType.ordinal)
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size, options) }
    }

    /**
     * Enum of image types used by
     * Document.getImageBytes
     */
    enum class PageSourceType {
        /**
         * original NOT AS SEEN in DocumentEditor
         */
        ORIGINAL,

        /**
         * image with cut_form and filter_mask applied AS SEEN in DocumentEditor
         */
        CUT_FILTER,

        /**
         * image with only cut_form applied
         */
        CUT_ONLY
    }

    /**
     * get a single image as bytearray of a specific image_type
     */
    @JvmStatic
    @JvmOverloads
    fun getImageBytes(page: Int, pageSourceType: PageSourceType = PageSourceType.CUT_FILTER): ByteArray? {
        return LibHelper.getImage(page, pageSourceType.ordinal)
    }

    /**
     * Extensions are compared in upper case, so "jpg", "Jpg" and "JPG" all match.
     */
    private val imageFileExt = arrayOf("BMP", "JPEG", "JPG", "PNG", "TIFF", "TIF")

    private enum class FileType {
        IMAGE,
        PDF,
        HEIC,
        INVALID
    }

    private fun getFileType(fileName: String): FileType {
        // This is the text after the last dot. A name with no dot gives an empty string, which is
        // INVALID. For example, "scan.Jpeg" gives "JPEG", which is IMAGE.
        val ext = File(fileName).extension.uppercase()
        return when {
            imageFileExt.contains(ext) -> {
                FileType.IMAGE
            }
            ext == "HEIC" -> {
                FileType.HEIC
            }
            ext == "PDF" -> {
                FileType.PDF
            }
            else -> FileType.INVALID
        }
    }

    private fun getFileTypeFromExtension(extension: String): FileType {
        // A blank extension is rejected before trimming, because trimming could leave an empty
        // string.
        if (extension.isBlank()) return FileType.INVALID

        // strips leading/trailing dots, whitespace and other characters up to '.'
        val ext = extension.uppercase().trim { it <= '.' }
        return when {
            imageFileExt.contains(ext) -> {
                FileType.IMAGE
            }
            ext == "HEIC" -> {
                FileType.HEIC
            }
            ext == "PDF" -> {
                FileType.PDF
            }
            else -> FileType.INVALID
        }
    }

    /**
     * load an image file
     * @param path: path of the image file. The image file format is defined by the filename
     * NOT USED AT THE MOMENT
     * @param password: password for encrypted pdfs
     */
    @JvmStatic
    @JvmOverloads
    fun loadFile(path: String, password: String? = null) = when (getFileType(path)) {
        FileType.IMAGE -> {
            LibHelper.libLoadFile(path)
        }
        FileType.PDF -> {
            LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "pdf is only supported in dataextraction package, use DocumentDataReader"
            )
        }
        FileType.INVALID -> {
            LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
        }
        else -> {
            LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }
    }

    /**
     * load an image from byte array
     * @param bytes: bytes of image file
     * @param fileExtension file extension (file format) of bytes
     * NOT USED AT THE MOMENT
     * @param password: password for encrypted pdfs
     */
    @JvmStatic
    @JvmOverloads
    fun loadFile(
        bytes: ByteArray,
        fileExtension: String,
        password: String? = null
    ) = when (getFileTypeFromExtension(fileExtension)) {
        FileType.IMAGE -> {
            // The caller's extension is passed on unchanged, not the trimmed value. For example,
            // ".png" is accepted by the check but reaches libLoad as ".png".
            LibHelper.libLoad(bytes, fileExtension)
        }
        FileType.PDF -> {
            LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "pdf is only supported in dataextraction package, use DocumentDataReader"
            )
        }
        FileType.INVALID -> {
            LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
        }
        else -> {
            LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }
    }

    /**
     * load an image from android intent
     * @param uri: android intent uri, eg. from docoumentscanner
     * NOT USED AT THE MOMENT
     * @param password: password for encrypted pdfs
     */
    @JvmStatic
    @JvmOverloads
    fun loadFile(
        uri: Uri,
        password: String? = null
    ): Boolean {
        try {
            // The MIME type from the content resolver takes priority. The path extension is only a
            // fallback when the resolver reports none.
            var mimestring = DalrerexSDK.context.contentResolver.getType(uri)
            if (mimestring == null && uri.path != null) {
                val extension: String =
                    uri.path!!.substring(uri.path!!.lastIndexOf(".") + 1)
                mimestring = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.lowercase(
                        Locale.ROOT
                    )
                )
            }
            val mimetype = mimestring ?: return LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "filetype not supported"
            )
            // The nonstandard "image/jpg" is mapped to "image/jpeg" so the extension lookup can
            // resolve it.
            val mt = if (mimetype.equals("image/jpg", true)) "image/jpeg" else mimetype
            val extension =
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mt)
                    ?: return LibHelper.setLastError(
                        LibHelper.enError.DataNotValid.ordinal,
                        "filetype not supported"
                    )
            // The extension goes through the same classification as the byte-array overload. This
            // keeps the Uri, path and byte inputs consistent.
            return when (getFileTypeFromExtension(extension)) {
                FileType.IMAGE -> {
                    val input = DalrerexSDK.context.contentResolver.openInputStream(uri)
                        ?: return LibHelper.setLastError(
                            LibHelper.enError.FileIo.ordinal,
                            "error opening image stream"
                        )
                    // The whole stream is read into memory before being handed to the library.
                    val image = input.readBytes()
                    input.close()
                    LibHelper.libLoad(image, extension)
                }
                // HEIC is not passed through directly. It is decoded to a bitmap, re-encoded as
                // JPEG and loaded with the "jpg" extension.
                FileType.HEIC -> {
                    // get bitmap from heic
                    val bitmap = getBitmap(DalrerexSDK.context, uri)
                    // get bytes jpeg from bitmap
                    val bytes = getBytes(bitmap)
                    // load bytes to lib
                    LibHelper.libLoad(bytes, "jpg")
                }
                FileType.PDF -> {
                    LibHelper.setLastError(
                        LibHelper.enError.DataNotValid.ordinal,
                        "pdf is only supported in dataextraction package, use DocumentDataReader"
                    )
                }
                FileType.INVALID -> {
                    LibHelper.setLastError(
                        LibHelper.enError.DataNotValid.ordinal,
                        "filetype not supported"
                    )
                }
                else -> {
                    LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
                }
            }
        } catch (ex: FileNotFoundException) {
            return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "FileNotFoundException for uri: $uri")
        } catch (ex: IOException) {
            return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "IOException for uri: $uri")
        }
    }

    /**
     * add an additional page after the last page
     */
    @JvmStatic
    fun addPageFile(path: String) = when (getFileType(path)) {
        FileType.IMAGE -> {
            LibHelper.libAddPageFile(path)
        }
        FileType.PDF -> {
            LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "pdf is only supported in dataextraction package, use DocumentDataReader"
            )
        }
        FileType.INVALID -> {
            LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
        }
        else -> {
            LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }
    }

    /**
     * add an additional page as byteArray after the last page
     */
    @JvmStatic
    fun addPage(bytes: ByteArray, fileExtension: String) =
        when (getFileTypeFromExtension(fileExtension)) {
            FileType.IMAGE -> {
                LibHelper.libAddPage(bytes, fileExtension)
            }
            FileType.PDF -> {
                LibHelper.setLastError(
                    LibHelper.enError.DataNotValid.ordinal,
                    "pdf is only supported in dataextraction package, use DocumentDataReader"
                )
            }
            FileType.INVALID -> {
                LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
            }
            else -> {
                LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
            }
        }

    /**
     * num pages that are currently in the document (load_file and add_page will increase the value)
     */
    @JvmStatic
    fun pageCount(): Int {
        return LibHelper.pageCount()
    }

    /**
     * convert heic image to normal bitmap
     * @return bitmap: decoded bitmap
     */
    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    private fun getBitmap(context: Context, imageUri: Uri): Bitmap {
        // ImageDecoder exists from API 28. Older devices use the deprecated MediaStore call
        // instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, imageUri)
            ImageDecoder.decodeBitmap(source)
        } else {
            MediaStore.Images.Media.getBitmap(context.contentResolver, imageUri)
        }
    }

    /**
     * convert bitmap image to bytes
     * @param bitmap: bitmap to compress, recycled afterwards
     * @return bytes: jpg bytes
     */
    private fun getBytes(bitmap: Bitmap): ByteArray {
        // The JPEG is written at quality 100 to limit further loss on a re-encoded image.
        ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            // The bitmap is recycled as soon as it is compressed, so callers must not use it after
            // this call.
            bitmap.recycle()
            return stream.toByteArray()
        }
    }
}
