package de.dalrerex.sdk.ui

/** A corner point of a detected or cut quad, in image pixels; the engine fills it in. */
class ImageDetectionPoint(var x: Int = 0, var y: Int = 0) {
    val isEmpty: Boolean
        get() = x == 0 && y == 0

    fun setValue(x: Int, y: Int) {
        this.x = x
        this.y = y
    }
}
