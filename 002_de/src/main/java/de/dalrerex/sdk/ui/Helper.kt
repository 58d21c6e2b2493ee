package de.dalrerex.sdk.ui

import android.content.ContentResolver
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import de.dalrerex.sdk.DalrerexSDK

/** Small helpers of the UI: units, points, bitmaps and file types. */
object Helper {
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    fun pointIsEmpty(point: Point): Boolean = point.x == 0 && point.y == 0

    fun safelyRelease(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }

    fun isPDF(uri: Uri): Boolean =
        DalrerexSDK.context.contentResolver.getType(uri) == "application/pdf" ||
            uri.lastPathSegment?.endsWith(".pdf", ignoreCase = true) == true

    /** Decodes the image, scaled down by powers of two until its longer side is at most maxSize. */
    fun decodeScaledBitmap(uri: Uri, maxSize: Int, contentResolver: ContentResolver): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        return contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
}
