/*
 * Saves bitmaps as timestamp-named PNG files and reads them back, either from app-private storage
 * or from the shared Pictures folder, and turns a content Uri into an ML Kit InputImage.
 * getBitmapFromDirectory reads the file paths that saveBitmapToDirectory returns.
 * saveBitmapToExternalStorage returns a content Uri string on Android 10 and newer and a file path
 * below that. readImageFromMediaStore branches on the same version check, so it reads whatever
 * form that API level produced.
 */
package de.dalrerex.sdk.barcode.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.google.mlkit.vision.common.InputImage

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Save a bitmap to a directory within the private app directory.
 */
fun saveBitmapToDirectory(bitmap: Bitmap?, context: Context): String? {
    val directory = File(context.filesDir, IMAGES_DIR)
    if (!directory.exists()) directory.mkdirs()

    // The name carries the current time in milliseconds, so two saves within the same millisecond
    // produce the same name, and the second save overwrites the first.
    val file = File(directory, "Barcode_${System.currentTimeMillis()}.png")
    return try {
        val fos = FileOutputStream(file)
        // With a null bitmap nothing is compressed, but the empty file has already been created
        // and its path is still returned.
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()
        file.absolutePath
    } catch (e: Exception) {
        // Any failure, including the folder not existing because mkdirs failed, ends here and
        // yields null.
        e.printStackTrace()
        null
    }
}

/**
 * Get a bitmap from a directory using a file path.
 *
 */
fun getBitmapFromDirectory(imagePath: String): Bitmap? {
    var bitmap: Bitmap? = null
    try {
        val file = File(imagePath)
        // A missing file is caught below and yields null; otherwise the result is whatever
        // decodeStream returns for the file's contents.
        bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    }
    return bitmap
}

/**
 * Save a bitmap to a directory within the external storage directory.
 */
fun saveBitmapToExternalStorage(bitmap: Bitmap?, context: Context): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val fileName = "Barcode_${System.currentTimeMillis()}.png"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + IMAGES_DIR
            )
        }
        val contentResolver = context.contentResolver
        // If no MediaStore row can be created, uri is null and control falls through to the final
        // return null.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            contentResolver.openOutputStream(it)?.use { outputStream ->
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                // This returns a content Uri string, not a file path; readImageFromMediaStore
                // turns it back into a Uri with Uri.parse.
                return uri.toString()
            }
        }
    } else {
        // Below Android 10, the image is written straight to the public Pictures folder through
        // the file system instead of through MediaStore.
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGES_DIR)
        if (!directory.exists()) directory.mkdirs()
        val fileName = "Barcode_${System.currentTimeMillis()}.png"
        val file = File(directory, fileName)
        try {
            FileOutputStream(file).use { fos ->
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            return file.path
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return null
}

/**
 * Get a bitmap from external storage directory using an uri.
 */
fun readImageFromMediaStore(context: Context, imagePath: String): Bitmap? {
    val bitmap: Bitmap?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val uri = Uri.parse(imagePath)
        // Unlike the older branch, errors from opening the Uri are not caught here and reach the
        // caller.
        bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    } else {
        try {
            val file = File(imagePath)
            bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        }
    }
    return bitmap
}

/**
 * Get an input image from an [uri].
 */
fun getInputImageFromUri(uri: Uri, context: Context): InputImage? {
    return try {
        val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        // Rotation 0 is passed, so the image is analyzed exactly as decoded from the stream.
        InputImage.fromBitmap(bitmap, 0)
    } catch (e: Exception) {
        e.printStackTrace()
        // Any failure while opening or decoding yields null instead of an image.
        null
    }
}
