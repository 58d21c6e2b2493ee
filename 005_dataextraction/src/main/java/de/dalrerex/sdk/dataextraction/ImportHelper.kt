/*
 * Scales a size so its longer side becomes 3508, keeping the ratio: 1000x500 gives 3508x1754.
 */
package de.dalrerex.sdk.dataextraction

import android.util.Size

object ImportHelper {

    private const val mWantedSize = 3508.0

    fun scaleSizeToImportSize(currentWidth: Int, currentHeight: Int): Size {
        val scalepage = mWantedSize / Math.max(currentWidth, currentHeight).toDouble()
        return Size((currentWidth * scalepage).toInt(), (currentHeight * scalepage).toInt())
    }
}
