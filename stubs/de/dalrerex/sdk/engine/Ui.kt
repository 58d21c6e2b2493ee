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
import java.nio.ByteBuffer

/** The current page, 1-based (0: none). */
@Volatile internal var aktPage = 0
private var defaultFilter = FILTER_ORIGINAL
/** The page's state stored by imageStoreAktToOrgCut: its corners, rotation and filter. */
private var stored: Triple<IntArray?, Int, Int>? = null
private var preview: BufferedImage? = null

/** The current page, or null with an error. */
private fun akt(): Page? = page(aktPage)

fun getLastErrorCode(): Int = errorCode

fun setScanConfig(quality: Int, filter: Int): Boolean {
    defaultFilter = filter
    return true
}

fun getSizeAktImage(): IntArray = akt()?.original?.let { intArrayOf(it.width, it.height) } ?: intArrayOf(0, 0)

fun imageLoadOrgJPEGFile(data: ByteArray, useCCITTCompression: Boolean): Boolean {
    if (!loadPage(data, false, "JPEG image")) return false
    aktPage = pageCount()
    akt()?.filter = defaultFilter
    return true
}

fun imageCut(x1: Int, y1: Int, x2: Int, y2: Int, x3: Int, y3: Int, x4: Int, y4: Int): Boolean {
    val page = akt() ?: return false
    page.corners = intArrayOf(x1, y1, x2, y2, x3, y3, x4, y4)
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
    val page = akt()?.render(SOURCE_CUT_FILTER) ?: return null
    return arrayOf<Any>(encode(fit(page, maxWidth, maxHeight)), page.width, page.height)
}

fun imageConvert(filter: Int): Boolean {
    val page = akt() ?: return false
    page.filter = filter
    return true
}

fun imageNAktPage(): Int = aktPage

fun imageGoToPage(page: Int, toOrg: Boolean): Boolean {
    if (page(page) == null) return false
    if (toOrg) akt()?.let { p -> stored?.let { (corners, rotation, filter) -> p.corners = corners; p.rotation = rotation; p.filter = filter } }
    stored = null
    aktPage = page
    return true
}

fun imageRemovePage(page: Int): Boolean = synchronized(pages) {
    if (page(page) == null) return false
    pages.removeAt(page - 1)
    aktPage = aktPage.coerceAtMost(pages.size).coerceAtLeast(if (pages.isEmpty()) 0 else 1)
    true
}

fun imageFreeAllScannedPages(): Boolean = synchronized(pages) {
    pages.clear()
    aktPage = 0
    true
}

fun imageRotate(quarterTurns: Int): Boolean {
    val page = akt() ?: return false
    page.rotation = Math.floorMod(page.rotation + quarterTurns, 4)
    return true
}

fun imageMovePage(from: Int, to: Int): Boolean = synchronized(pages) {
    if (page(from) == null || page(to) == null) return false
    pages.add(to - 1, pages.removeAt(from - 1))
    true
}

fun imageStoreAktToOrgCut(): Boolean {
    val page = akt() ?: return false
    stored = Triple(page.corners?.copyOf(), page.rotation, page.filter)
    return true
}

fun imageLoadOrg(): Boolean {
    val page = akt() ?: return false
    page.corners = null
    page.filter = FILTER_ORIGINAL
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
    page.rotation = Math.floorMod(direction, 4)
    return true
}

fun imageGetCornerPoints(page: Int, tl: ImageDetectionPoint, tr: ImageDetectionPoint, br: ImageDetectionPoint, bl: ImageDetectionPoint): Boolean {
    val p = (if (page == -1) akt() else page(page)) ?: return false
    val w = p.original.width - 1
    val h = p.original.height - 1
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
