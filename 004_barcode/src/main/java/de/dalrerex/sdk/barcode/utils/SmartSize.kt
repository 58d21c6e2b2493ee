/*
 * Keeps a Size along with its longer and shorter sides, so 1080x1920 gives long 1920 and short
 * 1080.
 */
package de.dalrerex.sdk.barcode.utils

import android.util.Size
import kotlin.math.max
import kotlin.math.min

class SmartSize(width: Int, height: Int) {
    var size = Size(width, height)
    var long = max(size.width, size.height)
    var short = min(size.width, size.height)
    override fun toString() = "SmartSize(${long}x${short})"
}
