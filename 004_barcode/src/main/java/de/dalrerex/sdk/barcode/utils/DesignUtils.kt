/*
 * View and Context extensions that resolve drawables, tints and colors from resource ids through
 * ContextCompat and ImageViewCompat, always using the receiver's own context.
 */
package de.dalrerex.sdk.barcode.utils

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

fun ImageView.changeIcon(imageId: Int) {
    setImageDrawable(ContextCompat.getDrawable(context, imageId))
}

fun ImageView.setTint(@ColorRes colorRes: Int) {
    ImageViewCompat.setImageTintList(
        this,
        ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
    )
}

/**
 * Index 0 holds the width and index 1 the height, both in pixels, taken from the current display
 * metrics of this view's resources.
 */
fun View.screenDimensions(): IntArray {
    return intArrayOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
}

/**
 * The argument is a color resource id, not a color value; the result is that resource resolved for
 * this context.
 */
fun Context.resolveColor(color: Int): Int {
    return ContextCompat.getColor(this, color)
}
