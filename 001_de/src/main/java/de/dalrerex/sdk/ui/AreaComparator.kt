package de.dalrerex.sdk.ui

import android.util.Size
import kotlin.math.sign

/**
 * A descending size comparator: sizes with the larger area come first.
 */
internal object AreaComparator : Comparator<Size> {
    override fun compare(first: Size, second: Size): Int {
        // sign() maps the area difference to -1, 0 or 1. Example: first 1920x1080, second 1280x720
        // gives a negative difference, so the result is -1 and the larger size sorts first.
        return sign(
            (second.height * second.width - first.height * first.width).toDouble()
        ).toInt()
    }
}
