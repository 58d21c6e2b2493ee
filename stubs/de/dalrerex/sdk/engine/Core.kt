/*
 * Stand-in for the native engine libDalrerexSDK.Android.so (the product's own core, not to be
 * had). The JNI library built from stubs/native hands every LibHelper call on to the static
 * methods of this one JVM class, NativeEngine, whose parts live in the files of this folder.
 * This part: licence (refuses every key), last error, trace file, temp files and the page stack
 * in memory (load, add, cut, rotate, filter, encode, write PDF and images).
 */
@file:JvmName("NativeEngine")
@file:JvmMultifileClass

package de.dalrerex.sdk.engine

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

const val VERSION = 1518

// The error codes of the enError enums (ordinals); the UI's adds TrialLicenseInvalid after ConnectedData.
const val ERROR_FILE_IO = 1
const val ERROR_DATA_NOT_FOUND = 4
const val ERROR_DATA_DUPLICATE = 5
const val ERROR_DATA_NOT_VALID = 7
const val ERROR_PARAMETER = 8
const val ERROR_TRIAL_LICENSE_INVALID = 24

// The filters: ImageManager.EnFilter ordinals = ScanFilter values.
const val FILTER_AUTO = 0
const val FILTER_GRAY = 1
const val FILTER_BLACKWHITE = 2
const val FILTER_ORIGINAL = 3
const val FILTER_TEXT = 4
const val FILTER_AUTO2 = 5
const val FILTER_PDF_PAGE = 6
const val FILTER_TXT_PAGE = 7
const val FILTER_ILLUSTRATION = 8
const val FILTER_PHOTO = 9

// Document.PageSourceType ordinals.
const val SOURCE_ORIGINAL = 0
const val SOURCE_CUT_FILTER = 1
const val SOURCE_CUT_ONLY = 2

/** One page of the stack: the original picture and what is done to it. */
class Page(var original: BufferedImage) {
    /** The cut corners in the pixels of the original turned by rotation: top left, top right, bottom right, bottom left. */
    var corners: IntArray? = null
    /** Quarter turns clockwise. */
    var rotation = 0
    var filter = FILTER_ORIGINAL
    /** The OCR of this page is done (or not wanted). */
    var ocrDone = false

    fun cut(): BufferedImage = rotate(original, rotation).let { turned -> corners?.let { warp(turned, it) } ?: turned }

    fun render(sourceType: Int): BufferedImage = when (sourceType) {
        SOURCE_ORIGINAL -> original
        SOURCE_CUT_ONLY -> cut()
        else -> applyFilter(cut(), filter)
    }
}

internal val pages = mutableListOf<Page>()
@Volatile internal var errorText = ""
@Volatile internal var errorCode = 0
internal var dataBasePath: String? = null
internal var modelPath: String? = null
private var logLevel = 3
private val traceThresholds = intArrayOf(0, 1, 3, 11, 21, 31, 41)

private val dataDir: File
    get() = File(dataBasePath ?: System.getProperty("java.io.tmpdir"), "Dalrerex")
internal val tempDir: File
    get() = File(dataDir, "tmp")

fun initSDK(licenseKey: String, basePath: String, packageName: String, version: Int): Boolean {
    synchronized(pages) { dataBasePath = basePath }
    File(basePath, "Dalrerex").mkdirs()
    // No key is accepted: this stand-in has no licence server behind it.
    return fail(ERROR_TRIAL_LICENSE_INVALID, "The license key is not valid for $packageName.")
}

fun version(): Int = VERSION

fun getLastError(): String = errorText

fun setLastError(errorId: Int, lastError: String): Boolean {
    errorCode = errorId
    errorText = lastError
    if (errorId != 0) writeTrace(3, "error $errorId: $lastError")
    return errorId == 0
}

internal fun fail(errorId: Int, message: String): Boolean = setLastError(errorId, message)

/** The licence callback: no key was accepted, so no options and no validity. */
fun getLicense(license: Any): Boolean {
    val setLicense = license.javaClass.getDeclaredMethod("setLicense", Int::class.java, Int::class.java, Int::class.java)
    setLicense.isAccessible = true
    setLicense.invoke(license, 0, 0, 0)
    return true
}

fun disableLicenseOption(mask: Int): Boolean = true

fun setClipingModelPath(path: String) {
    modelPath = path
}

fun loggerFilename(): String = File(dataDir, "trace.txt").path

fun setLogLevel(level: Int) {
    logLevel = level.coerceIn(0, traceThresholds.size - 1)
}

@Synchronized
fun writeTrace(traceLevel: Int, message: String) {
    if (logLevel == 0 || traceLevel > traceThresholds[logLevel]) return
    val file = File(loggerFilename())
    file.parentFile.mkdirs()
    FileWriter(file, true).use {
        it.write("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date())} [$traceLevel] $message\n")
    }
}

fun deleteTempFiles(bTrace: Boolean): Boolean {
    var ok = tempDir.listFiles()?.all { it.deleteRecursively() } ?: true
    val trace = File(loggerFilename())
    if (bTrace && trace.exists()) ok = ok && runCatching { trace.writeText("") }.isSuccess
    return ok
}

// ---- images ----

/** Decodes JPEG, PNG, BMP, GIF or TIFF bytes into an RGB picture (transparency on white). */
internal fun decode(bytes: ByteArray): BufferedImage? {
    val read = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
    return toRgb(read)
}

internal fun toRgb(image: BufferedImage): BufferedImage {
    if (image.type == BufferedImage.TYPE_INT_RGB) return image
    val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
    val g = rgb.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.drawImage(image, 0, 0, null)
    g.dispose()
    return rgb
}

internal fun encode(image: BufferedImage, format: String = "jpeg"): ByteArray {
    val out = ByteArrayOutputStream()
    ImageIO.write(image, format, out)
    return out.toByteArray()
}

/** Turns the picture by quarter turns clockwise. */
internal fun rotate(image: BufferedImage, quarterTurns: Int): BufferedImage {
    val turns = Math.floorMod(quarterTurns, 4)
    if (turns == 0) return image
    val w = image.width
    val h = image.height
    val out = if (turns == 2) BufferedImage(w, h, BufferedImage.TYPE_INT_RGB) else BufferedImage(h, w, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until h) for (x in 0 until w) {
        val rgb = image.getRGB(x, y)
        when (turns) {
            1 -> out.setRGB(h - 1 - y, x, rgb)
            2 -> out.setRGB(w - 1 - x, h - 1 - y, rgb)
            else -> out.setRGB(y, w - 1 - x, rgb)
        }
    }
    return out
}

/**
 * Cuts the quad (x1,y1 top left .. x4,y4 bottom left) out of the picture and straightens it into a
 * rectangle: each output pixel is mapped back by the projective transform of the quad.
 */
internal fun warp(image: BufferedImage, q: IntArray): BufferedImage {
    val w = maxOf(dist(q, 0, 1), dist(q, 3, 2)).toInt().coerceAtLeast(1)
    val h = maxOf(dist(q, 0, 3), dist(q, 1, 2)).toInt().coerceAtLeast(1)
    val m = squareToQuad(q.map { it.toDouble() })
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until h) for (x in 0 until w) {
        val u = (x + 0.5) / w
        val v = (y + 0.5) / h
        val d = m[6] * u + m[7] * v + 1
        val sx = ((m[0] * u + m[1] * v + m[2]) / d).toInt().coerceIn(0, image.width - 1)
        val sy = ((m[3] * u + m[4] * v + m[5]) / d).toInt().coerceIn(0, image.height - 1)
        out.setRGB(x, y, image.getRGB(sx, sy))
    }
    return out
}

private fun dist(q: IntArray, a: Int, b: Int): Double =
    Math.hypot((q[2 * a] - q[2 * b]).toDouble(), (q[2 * a + 1] - q[2 * b + 1]).toDouble())

/** The projective map of the unit square (0,0),(1,0),(1,1),(0,1) onto the quad. */
private fun squareToQuad(p: List<Double>): DoubleArray {
    val (x0, y0, x1, y1) = p
    val x2 = p[4]; val y2 = p[5]; val x3 = p[6]; val y3 = p[7]
    val dx1 = x1 - x2; val dx2 = x3 - x2; val sx = x0 - x1 + x2 - x3
    val dy1 = y1 - y2; val dy2 = y3 - y2; val sy = y0 - y1 + y2 - y3
    val den = dx1 * dy2 - dx2 * dy1
    val g = if (den == 0.0) 0.0 else (sx * dy2 - dx2 * sy) / den
    val h = if (den == 0.0) 0.0 else (dx1 * sy - sx * dy1) / den
    return doubleArrayOf(x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h)
}

internal fun luminance(rgb: Int): Int =
    ((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000

/** Applies a filter (EnFilter ordinal) to a copy of the picture. */
internal fun applyFilter(image: BufferedImage, filter: Int): BufferedImage {
    if (filter == FILTER_ORIGINAL || filter == FILTER_PHOTO) return image
    val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
    val lum = IntArray(image.width * image.height) { luminance(image.getRGB(it % image.width, it / image.width)) }
    val sorted = lum.sortedArray()
    val low = sorted[sorted.size / 50]
    val high = sorted[sorted.size - 1 - sorted.size / 50]
    val binarize = filter in listOf(FILTER_BLACKWHITE, FILTER_TEXT, FILTER_TXT_PAGE, FILTER_PDF_PAGE)
    // a flat picture has no levels to stretch
    if (filter != FILTER_GRAY && !binarize && high - low < 32) return image
    val threshold = otsu(lum)
    for (i in lum.indices) {
        val x = i % image.width
        val y = i / image.width
        val rgb = image.getRGB(x, y)
        out.setRGB(x, y, when {
            filter == FILTER_GRAY -> lum[i] * 0x10101
            binarize -> if (lum[i] > threshold) 0xffffff else 0
            // AUTO, AUTO2, ILLUSTRATION: the colours stretched to the full range (auto levels)
            else -> stretch(rgb shr 16 and 0xff, low, high) shl 16 or (stretch(rgb shr 8 and 0xff, low, high) shl 8) or
                stretch(rgb and 0xff, low, high)
        })
    }
    return out
}

private fun stretch(c: Int, low: Int, high: Int) = ((c - low) * 255 / (high - low)).coerceIn(0, 255)

/** Otsu's threshold of the luminances. */
internal fun otsu(lum: IntArray): Int {
    val hist = IntArray(256)
    lum.forEach { hist[it]++ }
    val total = lum.size.toDouble()
    val sum = (0..255).sumOf { it.toDouble() * hist[it] }
    var sumB = 0.0
    var weightB = 0.0
    var best = 0.0
    var threshold = 127
    for (t in 0..255) {
        weightB += hist[t]
        if (weightB == 0.0) continue
        val weightF = total - weightB
        if (weightF == 0.0) break
        sumB += t.toDouble() * hist[t]
        val between = weightB * weightF * Math.pow(sumB / weightB - (sum - sumB) / weightF, 2.0)
        if (between > best) {
            best = between
            threshold = t
        }
    }
    return threshold
}

// ---- the page stack ----

private fun readFile(path: String): ByteArray? = runCatching { File(path).readBytes() }.getOrNull()

/** Decodes the bytes into a page: a new document (replace) or one more page. */
internal fun loadPage(bytes: ByteArray?, replace: Boolean, what: String): Boolean {
    if (bytes == null) return fail(ERROR_FILE_IO, "error opening $what")
    val image = decode(bytes) ?: return fail(ERROR_DATA_NOT_VALID, "$what is no readable image")
    synchronized(pages) {
        xRechnung = null
        if (replace) {
            pages.clear()
            fulltext.clear()
        }
        pages.add(Page(image))
    }
    return setLastError(0, "")
}

fun libLoadFile(path: String): Boolean = loadPage(readFile(path), true, path)

fun libLoad(bytes: ByteArray, extension: String): Boolean =
    if (extension.trimStart('.').equals("xml", true)) loadXRechnung(bytes) else loadPage(bytes, true, "image .${extension.trimStart('.')}")

fun libAddPageFile(path: String): Boolean = loadPage(readFile(path), false, path)

fun libAddPage(bytes: ByteArray, extension: String): Boolean = loadPage(bytes, false, "image .${extension.trimStart('.')}")

fun pageCount(): Int = synchronized(pages) { pages.size }

/** The page with this 1-based number, or null with an error. */
internal fun page(number: Int): Page? = synchronized(pages) { pages.getOrNull(number - 1) }
    ?: null.also { fail(ERROR_DATA_NOT_FOUND, "page $number not found (${pages.size} pages)") }

fun getImage(page: Int, size: Int): ByteArray? = page(page)?.let { encode(it.render(size)) }

fun writeImage(page: Int, filepath: String, mode: Int): String? {
    val format = when (filepath.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "jpeg"
        "png" -> "png"
        "bmp" -> "bmp"
        "gif" -> "gif"
        "tif", "tiff" -> "tiff"
        else -> return null.also { fail(ERROR_PARAMETER, "no image format for $filepath") }
    }
    val image = page(page)?.render(mode) ?: return null
    val file = File(filepath)
    return if (runCatching { ImageIO.write(image, format, file) }.getOrDefault(false)) file.path
    else null.also { fail(ERROR_FILE_IO, "could not write $filepath") }
}

/** The paper of a Document.PDFPageFormat ordinal (null: each page the size of its image). */
private fun paper(format: Int): PDRectangle? {
    val portrait = when ((format + 1) / 2) {
        1 -> PDRectangle.A4
        2 -> PDRectangle.A5
        3 -> PDRectangle.LETTER
        4 -> PDRectangle.LEGAL
        else -> return null
    }
    return if (format % 2 == 0) PDRectangle(portrait.height, portrait.width) else portrait
}

fun writePDF(path: String, fileName: String, overwrite: Boolean, pageFormat: Int): String? {
    val file = File(path, fileName)
    if (file.exists() && !overwrite) return null.also { fail(ERROR_DATA_DUPLICATE, "${file.path} already exists") }
    val images = synchronized(pages) { pages.toList() }.map { it.render(SOURCE_CUT_FILTER) }
    if (images.isEmpty()) return null.also { fail(ERROR_DATA_NOT_FOUND, "the document has no pages") }
    tempDir.mkdirs()
    val temp = File.createTempFile("write", ".pdf", tempDir)
    try {
        PDDocument().use { doc ->
            for (image in images) {
                val box = paper(pageFormat) ?: PDRectangle(image.width.toFloat(), image.height.toFloat())
                val page = PDPage(box)
                doc.addPage(page)
                val scale = minOf(box.width / image.width, box.height / image.height)
                val w = image.width * scale
                val h = image.height * scale
                PDPageContentStream(doc, page).use {
                    it.drawImage(JPEGFactory.createFromImage(doc, image, 0.9f), (box.width - w) / 2, (box.height - h) / 2, w, h)
                }
            }
            doc.save(temp)
        }
        file.delete()
        if (!temp.renameTo(file)) temp.copyTo(file, true)
    } catch (e: Exception) {
        return null.also { fail(ERROR_FILE_IO, "could not write ${file.path}: ${e.message}") }
    } finally {
        temp.delete()
    }
    setLastError(0, "")
    return file.path
}
