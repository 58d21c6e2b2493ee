/*
 * Holds four image points forming a quadrilateral, built either as all-zero points or from another
 * instance's points, and rescales every point by separate x and y factors.
 */
package de.dalrerex.sdk.ui

class CutRaute {
    @JvmField
    var ap: Array<ImageDetectionPoint>

    constructor() {
        ap = Array(4) { ImageDetectionPoint() }
        clear()
    }

    constructor(Other: CutRaute?) {
        ap = Array(4) { ImageDetectionPoint() }
        if (Other == null) {
            // A null source is logged and yields all-zero points instead of throwing.
            Logger.error("CutRaute Other == null")
            clear()
            return
        }
        ap[0] = Other.ap[0]
        ap[1] = Other.ap[1]
        ap[2] = Other.ap[2]
        ap[3] = Other.ap[3]
    }

    val isEmpty: Boolean
        get() = ap[0].isEmpty && ap[1].isEmpty

    fun clear() {
        ap[0] = ImageDetectionPoint(0, 0)
        ap[1] = ImageDetectionPoint(0, 0)
        ap[2] = ImageDetectionPoint(0, 0)
        ap[3] = ImageDetectionPoint(0, 0)
    }

    fun convert(xFaktorImage: Float, yFaktorImage: Float) {
        for (i in 0..3) {
            // toInt truncates toward zero, so x = 5 with factor 1.5 gives 7.5, stored as 7.
            ap[i] = ImageDetectionPoint(
                (ap[i].x * xFaktorImage).toInt(), (ap[i].y * yFaktorImage).toInt()
            )
        }
    }
}
