/*
 * Holds five reusable RautenElement detections, plus a static check that decides whether a new
 * detection differs enough from the previous one to replace it. selectStablePoints keeps the
 * previous detection unless some corner moved more than 10% of the preview size, so small jitter
 * does not change the result.
 */
package de.dalrerex.sdk.ui

import android.util.Size
import de.dalrerex.sdk.ui.CyvaBex.Internal.ExceptionLogger
import de.dalrerex.sdk.ui.CyvaBex.Internal.RautenElement
import kotlin.math.abs

class CutRauteOptimizer {
    /**
     * Five elements are created up front; clear resets them in place instead of replacing them.
     */
    val detections: Array<RautenElement> = Array(5) { RautenElement() }

    var count: Int = 0
    var frameCounter: Int = 0

    companion object {
        //selects reliable detections based on a global position check
        @JvmStatic
        fun selectStablePoints(
            newPointX: Float, newPointY: Float,
            previewSize: Size,
            newDetection: RautenElement?,
            previousDetection: RautenElement,
        ): RautenElement {

            //current element
            newDetection!!.update(newPointX, newPointY)

            //previous element
            if (previousDetection.isEmpty()) {
                // Reached when previousDetection.isEmpty() is true, so the new detection is
                // returned with nothing to compare; newDetection!! above throws
                // NullPointerException if it is null.
                return newDetection
            }

            previousDetection.update(newPointX, newPointY)

            //check if element matches previous
            //based on offset from previous.
            for (i in 0 until 4) {
                // Offsets are scaled by preview size. For example, width 1000 with x values 400
                // and 550 gives 0.15, which is above 0.1, so the new detection wins. Entries 0 to
                // 3 of p are checked, and the first offset above 0.1 returns.
                val deltaX = abs(newDetection.p[i].x - previousDetection.p[i].x).toDouble() / previewSize.width
                val deltaY = abs(newDetection.p[i].y - previousDetection.p[i].y).toDouble() / previewSize.height

                if (deltaX > 0.1) {
                    return newDetection
                }

                if (deltaY > 0.1) {
                    return newDetection
                }
            }

            // Every offset stayed within 10% of the preview size, so the previous detection is
            // kept.
            return previousDetection
        }
    }

    fun clear() {
        try {
            for (detection in detections) {
                // Each element is cleared and entry 0 of p gets a new ImageDetectionPoint; count
                // returns to 0, while frameCounter is left unchanged.
                detection.clear()
                detection.p[0] = ImageDetectionPoint()
            }

            count = 0
        } catch (e: Exception) {
            ExceptionLogger.log(e, StringBuilder("CutRauteOptimizer clear failed Exception: "), Logger)

        }
    }


}
