/*
 * Stand-in for the native engine (see Core.kt). This part: the scan screen's functions of the UI's
 * de.dalrerex.sdk.ui.LibHelper (stubs/native/ui.c): a simple real edge detection, the quad of the
 * area that differs from the border colour, live on camera frames and on the current page, and
 * the load of a captured camera picture.
 */
@file:JvmName("NativeEngine")
@file:JvmMultifileClass

package de.dalrerex.sdk.engine

import de.dalrerex.sdk.ui.ImageDetectionPoint
import java.nio.ByteBuffer
import kotlin.math.abs

@Volatile private var cancelCliping = false

/** The grid the quads are given in: 416 x 312 as the picture lies (landscape or portrait). */
private fun grid(width: Int, height: Int) = if (width > height) 416 to 312 else 312 to 416

/**
 * The quad (top left, top right, bottom right, bottom left) of the area of the gw x gh grid that
 * differs from the colour of its border; null when that area is too small (or cancelled).
 */
private fun detectQuad(gw: Int, gh: Int, color: Boolean, live: Boolean, pixel: (Int, Int) -> Int): IntArray? {
    val px = IntArray(gw * gh) { pixel(it % gw, it / gw) }
    val border = (0 until gw * gh).filter { val x = it % gw; val y = it / gw; x < 2 || y < 2 || x >= gw - 2 || y >= gh - 2 }
    val ref = (0..2).map { c -> border.map { px[it] shr (16 - 8 * c) and 255 }.sorted()[border.size / 2] }
    fun differs(c: Int): Boolean {
        val dr = abs((c shr 16 and 255) - ref[0]); val dg = abs((c shr 8 and 255) - ref[1]); val db = abs((c and 255) - ref[2])
        return (if (color) maxOf(dr, dg, db) else (dr * 77 + dg * 150 + db * 29) shr 8) > 48
    }
    val mask = BooleanArray(px.size) { differs(px[it]) }
    var found = 0
    val best = intArrayOf(Int.MAX_VALUE, Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE)
    val at = IntArray(8)
    for (y in 1 until gh - 1) {
        if (live && cancelCliping) return null
        for (x in 1 until gw - 1) {
            val i = y * gw + x
            // a lone speck is no page: the pixel and its four neighbours must all differ
            if (!mask[i] || !mask[i - 1] || !mask[i + 1] || !mask[i - gw] || !mask[i + gw]) continue
            found++
            val keys = intArrayOf(x + y, x - y, x + y, y - x)
            for (k in 0..3) if (if (k == 0) keys[k] < best[k] else keys[k] > best[k]) {
                best[k] = keys[k]; at[2 * k] = x; at[2 * k + 1] = y
            }
        }
    }
    return if (found * 50 < gw * gh) null else at
}

/** Gives the quad to the four points; without one, the whole grid. */
private fun give(quad: IntArray?, gw: Int, gh: Int, vararg points: ImageDetectionPoint): Boolean {
    val q = quad ?: intArrayOf(0, 0, gw - 1, 0, gw - 1, gh - 1, 0, gh - 1)
    points.forEachIndexed { i, p -> p.setValue(q[2 * i], q[2 * i + 1]) }
    return quad != null || fail(ERROR_DATA_NOT_FOUND, "no document found in the image")
}

/** Detects the document on the current page's original; the points are in its grid. */
fun imageCalcCliping(p0: ImageDetectionPoint, p1: ImageDetectionPoint, p2: ImageDetectionPoint, p3: ImageDetectionPoint): Boolean {
    val image = page(aktPage)?.original ?: return fail(ERROR_DATA_NOT_FOUND, "no current page")
    val (gw, gh) = grid(image.width, image.height)
    val quad = detectQuad(gw, gh, true, false) { x, y -> image.getRGB(x * image.width / gw, y * image.height / gh) }
    return give(quad, gw, gh, p0, p1, p2, p3)
}

/**
 * Detects the document in the crop rect of an RGBA_8888 camera frame. The screen stands upright,
 * so a landscape frame (the sensor's view) is turned a quarter clockwise: the points are in the
 * portrait grid 312 x 416 of the screen. No document: the points stay (0, 0) and it gives false.
 */
fun imageLoadAndCalcClipingColor(
    buffer: ByteBuffer, strideWidth: Int, strideHeight: Int,
    p0: ImageDetectionPoint, p1: ImageDetectionPoint, p2: ImageDetectionPoint, p3: ImageDetectionPoint,
    color: Boolean, cropLeft: Int, cropTop: Int, cropWidth: Int, cropHeight: Int
): Boolean {
    cancelCliping = false
    if (cropWidth <= 0 || cropHeight <= 0 || buffer.capacity() < strideWidth * strideHeight * 4)
        return fail(ERROR_PARAMETER, "no camera frame")
    val turned = cropWidth > cropHeight
    fun rgba(sx: Int, sy: Int): Int {
        val i = ((cropTop + sy) * strideWidth + cropLeft + sx) * 4
        return (buffer.get(i).toInt() and 255 shl 16) or (buffer.get(i + 1).toInt() and 255 shl 8) or (buffer.get(i + 2).toInt() and 255)
    }
    val quad = detectQuad(312, 416, color, true) { x, y ->
        if (turned) rgba(y * cropWidth / 416, (311 - x) * cropHeight / 312) else rgba(x * cropWidth / 312, y * cropHeight / 416)
    } ?: return fail(ERROR_DATA_NOT_FOUND, "no document in the camera frame")
    return give(quad, 312, 416, p0, p1, p2, p3)
}

/** A running live detection gives up. */
fun imageCancelCalcCliping(): Boolean {
    cancelCliping = true
    return true
}

/** Loads a captured camera JPEG as a new page, turned a quarter clockwise when rotate90; its OCR waits for imageConvert. */
fun imageLoadOrgJPEGCamera(data: ByteArray, rotate90: Boolean): Boolean {
    synchronized(pages) { if (!imageLoadOrgJPEGFile(data, false)) return false; page(aktPage)?.ocrDone = true }
    if (rotate90) page(aktPage)?.let { it.original = rotate(it.original, 1) }
    return true
}
