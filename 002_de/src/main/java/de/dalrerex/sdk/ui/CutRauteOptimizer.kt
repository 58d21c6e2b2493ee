/*
 * Holds five reusable crop quads with a fill count. It also decides whether a newly detected crop
 * quad should replace the previous one. pickStableCandidate scales both quads, then compares them
 * point by point against the preview size.
 */
package de.dalrerex.sdk.ui

import android.util.Size
import CyvaBex.barcode.CropQuad
import kotlin.math.abs

class CutRauteOptimizer {

    /**
     * Fixed at five slots; clear resets them in place rather than allocating new ones.
     */
    internal val candidates = Array(5) { CropQuad() }

    internal var count = 0
    private var cursor = 0

    companion object {
        /**
         * Returns the new quad if the previous one is empty, or if any of its four points moved
         * more than 10 percent of the preview width or height; otherwise returns the previous
         * quad. For example, width 1000 and an x shift of 120 give 0.12, so the new quad wins.
         */
        fun pickStableCandidate(
            scaleX: Float,
            scaleY: Float,
            previewSize: Size,
            newCandidate: CropQuad?,
            previousCandidate: CropQuad
        ): CropQuad {
            newCandidate!!.scale(scaleX, scaleY)
            if (previousCandidate.isEmpty2().not()) {
                previousCandidate.scale(scaleX, scaleY)

                for (index in 0 until 4) {
                    val point = previousCandidate.points[index]
                    val dx = abs(
                        newCandidate.points[index].x - point.x
                    ).toDouble() / previewSize.width

                    val dy = abs(
                        newCandidate.points[index].y - point.y
                    ).toDouble() / previewSize.height

                    if (dx > 0.1
                        || dy > 0.1
                    ) {
                        return newCandidate
                    }
                }
                return previousCandidate
            } else {
                return newCandidate
            }
        }
    }

    internal fun clear() {
        try {
            for (quad in candidates) {
                quad.reset()
                quad.points[0] = ImageDetectionPoint()
            }
            count = 0
        } catch (ex: Exception) {
            CyvaBex.barcode.ExceptionMessageLogger.logExceptionMessage(
                ex,
                StringBuilder("CutRauteOptimizer clear failed Exception: "),
                Logger
            )
        }
    }
}
