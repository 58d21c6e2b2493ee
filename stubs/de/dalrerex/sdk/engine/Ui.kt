/*
 * Stand-in for the native engine (see Core.kt). This part: the functions of the UI's
 * de.dalrerex.sdk.ui.LibHelper (stubs/native/ui.c) on the page stack of Core.kt, with a current
 * page (1-based) and the state an editor stores before it works on a page.
 */
@file:JvmName("NativeEngine")
@file:JvmMultifileClass

package de.dalrerex.sdk.engine

import de.dalrerex.sdk.ui.ColorMode
import de.dalrerex.sdk.ui.ImageDetectionPoint
import java.awt.image.BufferedImage
import java.io.File

/** The current page, 1-based (0: none). */
@Volatile internal var aktPage = 0
private var defaultFilter = FILTER_ORIGINAL
/** The page whose state imageStoreAktToOrgCut stored, with a copy of its corners, rotation and filter. */
private var stored: Pair<Page, Page>? = null
private var preview: BufferedImage? = null
/** The page whose whole original (turned, uncut, unfiltered) is shown by imageAktImageJPG, for the crop editor. */
private var orgShown: Page? = null

/** The current page, or null with an error. */
private fun akt(): Page? = page(aktPage)

fun getLastErrorCode(): Int = errorCode

fun setScanConfig(quality: Int, filter: Int): Boolean {
    defaultFilter = filter
    return true
}

/** [width, height] of the current page's original turned by its rotation. */
fun getSizeAktImage(): IntArray = akt()?.let { turnedSize(it) } ?: intArrayOf(0, 0)

private fun turnedSize(p: Page): IntArray =
    if (p.rotation % 2 == 0) intArrayOf(p.original.width, p.original.height) else intArrayOf(p.original.height, p.original.width)

/** Turns the page by quarter turns clockwise, its cut corners with it. */
private fun turn(p: Page, quarterTurns: Int) {
    repeat(Math.floorMod(quarterTurns, 4)) {
        val h = turnedSize(p)[1]
        p.corners = p.corners?.let { c -> IntArray(8) { i -> val k = (i / 2 + 3) % 4; if (i % 2 == 0) h - 1 - c[2 * k + 1] else c[2 * k] } }
        p.rotation = (p.rotation + 1) % 4
    }
}

fun imageLoadOrgJPEGFile(data: ByteArray, useCCITTCompression: Boolean): Boolean {
    if (!loadPage(data, false, "JPEG image")) return false
    aktPage = pageCount()
    akt()?.filter = defaultFilter
    return true
}

fun imageCut(x1: Int, y1: Int, x2: Int, y2: Int, x3: Int, y3: Int, x4: Int, y4: Int): Boolean {
    val page = akt() ?: return false
    val corners = intArrayOf(x1, y1, x2, y2, x3, y3, x4, y4)
    // An empty quad (all corners 0, as CropQuad.reset leaves it) cuts nothing: the whole page.
    // The corners may come in any order round the quad: they are put as top left, top right, bottom right, bottom left.
    val cx = (0..3).sumOf { corners[2 * it] } / 4.0
    val cy = (0..3).sumOf { corners[2 * it + 1] } / 4.0
    val order = (0..3).sortedBy { Math.atan2(corners[2 * it + 1] - cy, corners[2 * it] - cx) }
    page.corners = if (corners.all { it == 0 }) null else order.flatMap { listOf(corners[2 * it], corners[2 * it + 1]) }.toIntArray()
    orgShown = null
    return true
}

/** The image scaled down to fit in maxWidth x maxHeight (0: no limit). */
private fun fit(image: BufferedImage, maxWidth: Int, maxHeight: Int): BufferedImage {
    val scale = minOf(if (maxWidth > 0) maxWidth.toDouble() / image.width else 1.0, if (maxHeight > 0) maxHeight.toDouble() / image.height else 1.0)
    if (scale >= 1.0) return image
    val out = BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply { drawImage(image.getScaledInstance(out.width, out.height, java.awt.Image.SCALE_SMOOTH), 0, 0, null); dispose() }
    return out
}

/** [JPEG within the maximum size, width and height of the page itself]. */
fun imageAktImageJPG(maxWidth: Int, maxHeight: Int): Any? {
    val p = akt() ?: return null
    val page = if (p === orgShown) rotate(p.original, p.rotation) else p.render(SOURCE_CUT_FILTER)
    return arrayOf<Any>(encode(fit(page, maxWidth, maxHeight)), page.width, page.height)
}

fun imageConvert(filter: Int): Boolean {
    val page = akt() ?: return false
    page.filter = filter
    // the page is cut and filtered: its OCR (again) now
    synchronized(pages) { page.ocrDone = false }
    return true
}

fun imageNAktPage(): Int = aktPage

fun imageGoToPage(page: Int, toOrg: Boolean): Boolean {
    if (page(page) == null) return false
    if (toOrg) stored?.let { (p, s) -> p.corners = s.corners; p.rotation = s.rotation; p.filter = s.filter }
    stored = null
    orgShown = null
    aktPage = page
    return true
}

fun imageRemovePage(page: Int): Boolean = synchronized(pages) {
    if (page(page) == null) return false
    pages.removeAt(page - 1)
    // The current page stays the same page; if it was removed, the one after it (or the new last one).
    if (page < aktPage) aktPage--
    aktPage = aktPage.coerceAtMost(pages.size).coerceAtLeast(if (pages.isEmpty()) 0 else 1)
    true
}

fun imageFreeAllScannedPages(): Boolean = synchronized(pages) {
    pages.clear()
    aktPage = 0
    true
}

fun imageRotate(quarterTurns: Int): Boolean {
    turn(akt() ?: return false, quarterTurns)
    return true
}

fun imageMovePage(from: Int, to: Int): Boolean = synchronized(pages) {
    if (page(from) == null || page(to) == null) return false
    val current = pages.getOrNull(aktPage - 1)
    pages.add(to - 1, pages.removeAt(from - 1))
    aktPage = pages.indexOf(current) + 1
    true
}

fun imageStoreAktToOrgCut(): Boolean {
    val page = akt() ?: return false
    stored = page to Page(page.original).also { it.corners = page.corners?.copyOf(); it.rotation = page.rotation; it.filter = page.filter }
    return true
}

/** Shows the current page's whole original for the crop editor; its cut corners and filter stay until it is cut. */
fun imageLoadOrg(): Boolean {
    orgShown = akt() ?: return false
    return true
}

fun imageGetColorModeAktPage(colorMode: ColorMode): Boolean {
    val page = akt() ?: return false
    colorMode.mColorMode = page.filter
    colorMode.mDirection = page.rotation
    return true
}

fun imageLoadAktPageColorMode(colorMode: Int, direction: Int): Boolean {
    val page = akt() ?: return false
    page.filter = colorMode
    turn(page, direction - page.rotation)
    return true
}

fun imageGetCornerPoints(page: Int, tl: ImageDetectionPoint, tr: ImageDetectionPoint, br: ImageDetectionPoint, bl: ImageDetectionPoint): Boolean {
    val p = (if (page == -1) akt() else page(page)) ?: return false
    val (w, h) = turnedSize(p).map { it - 1 }
    val c = p.corners ?: intArrayOf(0, 0, w, 0, w, h, 0, h)
    listOf(tl, tr, br, bl).forEachIndexed { i, point -> point.setValue(c[2 * i], c[2 * i + 1]) }
    return true
}

fun libLoadPreviewImage(): Boolean {
    preview = fit(akt()?.cut() ?: return false, 300, 300)
    return true
}

fun libGetFilterPreviewImage(filter: Int): String {
    val image = applyFilter(preview ?: return "", filter)
    val file = File(File(loggerFilename()).parentFile, "tmp/preview$filter.jpg")
    file.parentFile.mkdirs()
    file.writeBytes(encode(image))
    return file.path
}

fun getStampJPG(page: Int): ByteArray = page(page)?.let { encode(fit(it.render(SOURCE_CUT_FILTER), 300, 300)) } ?: ByteArray(0)

/** Bits of the payment data found: 1 IBAN, 2 amount, 4 BIC, 8 date, 16 invoice id or reference; -1: no JSON. */
fun checkAnalyzeResultValid(json: String): Int {
    if (!json.trim().startsWith("{")) return -1
    fun has(key: String) = Regex("\"$key\"\\s*:\\s*\"[^\"]+\"").containsMatchIn(json)
    return listOf("IBAN", "Amount", "BIC", "Date").withIndex().sumOf { (i, k) -> if (has(k)) 1 shl i else 0 } +
        if (has("InvoiceId") || has("Reference")) 16 else 0
}
