/*
 * Stand-in for the native engine (see Core.kt). This part: the OCR queue of the loaded pages
 * (handed to the caller's TextDetector), the full-text store of the recognised words, the loaded
 * PDF document, and analyze(): payment data found in the OCR text with regular expressions, as
 * JSON with the keys of the UI's GiroCode JSON.
 */
@file:JvmName("NativeEngine")
@file:JvmMultifileClass

package de.dalrerex.sdk.engine

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.util.Locale

// analyzeConfig flags (AnalyzeConfiguration's masks)
const val READ_BIC = 1
const val READ_PAYMENT_STATE = 2
const val READ_CURRENCY = 4
const val READ_SEPA_CREDITOR = 8

class OcrWord(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int)

class OcrPage(val width: Int, val height: Int) {
    val words = mutableListOf<OcrWord>()

    /** The words as lines: a word starts a new line when it is left of or below the one before. */
    fun text(): String {
        val out = StringBuilder()
        var last: OcrWord? = null
        for (word in words) {
            last?.let { out.append(if (word.left < it.left || (word.top + word.bottom) / 2 > it.bottom) '\n' else ' ') }
            out.append(word.text)
            last = word
        }
        return out.toString()
    }
}

/** The recognised pages by their 1-based number. */
internal val fulltext = sortedMapOf<Int, OcrPage>()
private var openOcrPage: Pair<Int, OcrPage>? = null
private var ocrRunning = 0
private var analyzeFlags = READ_BIC or READ_PAYMENT_STATE or READ_CURRENCY or READ_SEPA_CREDITOR
private var ownIban = ""
internal var documentFile: String? = null

/** Starts a new, empty page stack; the licence is refused (no key is accepted), so it returns false. */
fun initScanStapel(): Boolean {
    synchronized(pages) {
        pages.clear()
        fulltext.clear()
        documentFile = null
        xRechnung = null
        aktPage = 0
    }
    return fail(ERROR_TRIAL_LICENSE_INVALID, "The trial license is not valid. Please get a trial license to use the document scanner.")
}

/** Takes an already rendered and OCR'd document: the full text written since initScanStapel stays. */
fun libLoadDocFile(fileName: String, fileType: Int, pages: Int): Boolean {
    if (!File(fileName).isFile) return fail(ERROR_FILE_IO, "$fileName not found")
    if (pages < 1) return fail(ERROR_DATA_NOT_VALID, "$fileName has no pages")
    documentFile = fileName
    return setLastError(0, "")
}

fun libLoadDocFileMemory(byteArray: ByteArray, length: Int, fileType: Int, pages: Int): Boolean {
    tempDir.mkdirs()
    val file = File.createTempFile("document", ".pdf", tempDir)
    file.writeBytes(byteArray.copyOf(length))
    return libLoadDocFile(file.path, fileType, pages)
}

fun analyzeConfig(toRead: Int, ownIBAN: String): Boolean {
    analyzeFlags = toRead
    ownIban = ownIBAN.replace(" ", "").uppercase(Locale.ROOT)
    return true
}

/**
 * Hands the next loaded page that still waits for OCR, as JPEG, to textDetector.readPage(page,
 * bytes); false when none waits.
 */
fun nextOCRPageJPG(textDetector: Any): Boolean {
    val (number, page) = synchronized(pages) {
        val index = pages.indexOfFirst { !it.ocrDone }
        if (index < 0) return false
        pages[index].ocrDone = true
        ocrRunning++
        index + 1 to pages[index]
    }
    try {
        val readPage = textDetector.javaClass.getMethod("readPage", Int::class.java, ByteArray::class.java)
        if (readPage.invoke(textDetector, number, encode(page.render(SOURCE_CUT_FILTER))) != true)
            writeTrace(3, "OCR of page $number failed")
    } finally {
        synchronized(pages) { ocrRunning-- }
    }
    return true
}

fun fulltextOpenPage(page: Int, cols: Int, rows: Int): Boolean {
    if (page < 1) return fail(ERROR_PARAMETER, "no page $page")
    synchronized(fulltext) { openOcrPage = page to OcrPage(cols, rows) }
    return true
}

fun fulltextAddWord(text: String, left: Int, top: Int, right: Int, bottom: Int): Boolean =
    synchronized(fulltext) { openOcrPage?.second?.words?.add(OcrWord(text, left, top, right, bottom)) } ?: false

/** Closes the open page: it goes into the full-text store and its text into an OCR file. */
fun fulltextWriteOCRFile(page: Int): Boolean {
    val ocrPage = synchronized(fulltext) {
        val open = openOcrPage?.takeIf { it.first == page } ?: return fail(ERROR_PARAMETER, "page $page is not open")
        openOcrPage = null
        fulltext[page] = open.second
        open.second
    }
    tempDir.mkdirs()
    return runCatching { File(tempDir, "ocr-$page.txt").writeText(ocrPage.text()) }.isSuccess
}

fun fulltextGetText(page: Int): String = synchronized(fulltext) {
    if (page == -1) fulltext.values.joinToString("\n") { it.text() } else fulltext[page]?.text() ?: ""
}

fun getOCRData(): String = synchronized(fulltext) {
    JSONArray(fulltext.map { (number, page) ->
        JSONObject().put("page", number).put("width", page.width).put("height", page.height)
            .put("words", JSONArray(page.words.map {
                JSONObject().put("text", it.text).put("left", it.left).put("top", it.top).put("right", it.right).put("bottom", it.bottom)
            }))
    }).toString()
}

/** Waits (at most two minutes) for the OCR of the loaded pages, then reads the payment data. */
fun analyze(): String {
    xRechnung?.let { return xRechnungJson(it, analyzeFlags, ownIban).toString() }
    val deadline = System.currentTimeMillis() + 120_000
    while (synchronized(pages) { ocrRunning > 0 || pages.any { !it.ocrDone } } && System.currentTimeMillis() < deadline)
        Thread.sleep(50)
    return analyzeText(fulltextGetText(-1).lines(), analyzeFlags, ownIban).toString()
}

private fun isIban(s: String): Boolean = s.length in 15..34 && s.matches(Regex("[A-Z]{2}\\d{2}[A-Z0-9]+")) &&
    BigInteger((s.substring(4) + s.take(4)).map { Character.digit(it, 36) }.joinToString("")).mod(BigInteger.valueOf(97)).toInt() == 1

/** The IBANs in a line: from a token of country and check digits on, the longest run of tokens that checks. */
private fun ibans(line: String): List<String> {
    val tokens = line.split(Regex("[\\s:]+")).map { it.uppercase(Locale.ROOT) }
    return tokens.indices.filter { tokens[it].matches(Regex("[A-Z]{2}\\d{2}[A-Z0-9]*")) }.mapNotNull { start ->
        (start until tokens.size).map { tokens.subList(start, it + 1).joinToString("") }.lastOrNull { isIban(it) }
    }
}

private val amount = Regex("(?<![\\d.,])(\\d{1,3}(?:[.' ]\\d{3})+|\\d+)[,.](\\d{2})(?![\\d])")
private val amountWords = Regex("gesamt|endbetrag|rechnungsbetrag|zu zahlen|summe|total|betrag|amount|brutto", RegexOption.IGNORE_CASE)
private val dateAny = Regex("\\b(\\d{1,2})[./](\\d{1,2})[./](\\d{4}|\\d{2})\\b|\\b(\\d{4})-(\\d{2})-(\\d{2})\\b")

private fun keyed(lines: List<String>, key: String, value: String = "([A-Z0-9][A-Z0-9/-]*)"): String =
    lines.firstNotNullOfOrNull { Regex("(?:$key)\\.?\\s*:?\\s*$value", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }?.trim() ?: ""

internal fun analyzeText(lines: List<String>, flags: Int, ownIban: String): JSONObject {
    val ibanList = lines.flatMap { ibans(it) }.distinct().filter { it != ownIban }
    val bicPattern = Regex("^[A-Z]{6}[A-Z2-9][A-NP-Z0-9]([A-Z0-9]{3})?$")
    val bics = lines.flatMap { line ->
        line.split(Regex("[\\s:]+")).filter { bicPattern.matches(it) && (line.contains(Regex("BIC|SWIFT", RegexOption.IGNORE_CASE)) ||
            ibanList.any { iban -> iban.take(2) == it.substring(4, 6) }) }
    }.distinct()
    val bank = JSONArray(ibanList.mapIndexed { i, iban ->
        JSONObject().put("BIC", if (flags and READ_BIC != 0) bics.getOrElse(i) { bics.firstOrNull() ?: "" } else "").put("IBAN", iban)
    })

    // the amount: the largest on a line that names a total, else the largest of all
    fun amounts(line: String) = amount.findAll(line).map { (it.groupValues[1].replace(Regex("[.' ]"), "") + "." + it.groupValues[2]).toBigDecimal() }
    val total = (lines.filter { amountWords.containsMatchIn(it) }.flatMap { amounts(it) }.maxOrNull()
        ?: lines.flatMap { amounts(it) }.maxOrNull())?.toPlainString() ?: ""

    val dateMatch = (lines.filter { it.contains(Regex("datum|date", RegexOption.IGNORE_CASE)) } + lines)
        .firstNotNullOfOrNull { dateAny.find(it) }
    val date = dateMatch?.groupValues?.let { g ->
        if (g[4].isNotEmpty()) "${g[6]}.${g[5]}.${g[4]}"
        else "%02d.%02d.%s".format(g[1].toInt(), g[2].toInt(), if (g[3].length == 2) "20${g[3]}" else g[3])
    } ?: ""

    // the first address: a street with a house number, then a postcode and a city
    val zipLine = lines.indexOfFirst { Regex("^\\s*(?:D-)?\\d{5}\\s+\\p{L}").containsMatchIn(it) }
    val zip = if (zipLine >= 0) Regex("(\\d{5})\\s+(.+)").find(lines[zipLine])!!.groupValues else null
    val street = if (zipLine > 0 && lines[zipLine - 1].contains(Regex("\\p{L}.*\\s\\d+\\s*[a-zA-Z]?$"))) lines[zipLine - 1].trim() else ""
    val names = if (street.isNotEmpty()) lines.subList(maxOf(0, zipLine - 4), zipLine - 1).map { it.trim() }.filter { it.isNotEmpty() }.takeLast(3) else emptyList()

    val result = JSONObject()
        .put("Address", JSONObject()
            .put("Name1", names.getOrElse(0) { "" }).put("Name2", names.getOrElse(1) { "" }).put("Name3", names.getOrElse(2) { "" })
            .put("Zipcode", zip?.get(1) ?: "").put("City", zip?.get(2)?.trim() ?: "").put("Street", street)
            .put("Phone", keyed(lines, "Telefon|Tel|Phone", "(\\+?[\\d][\\d /()-]{4,}\\d)"))
            .put("CustomerId", keyed(lines, "Kundennummer|Kunden-Nr|Kundennr|Customer ID|Customer No"))
            .put("Bank", bank))
        .put("Date", date)
        .put("Amount", total)
        .put("InvoiceId", keyed(lines, "Rechnungsnummer|Rechnungs-Nr|Rechnung Nr|Rechnungsnr|Invoice No|Invoice Number"))
        .put("Reference", keyed(lines, "Verwendungszweck|Reference|Referenz", "(.+)"))
        .put("SEPACreditor", if (flags and READ_SEPA_CREDITOR != 0)
            lines.firstNotNullOfOrNull { Regex("\\b[A-Z]{2}\\d{2}ZZZ\\d{8,11}\\b").find(it)?.value } ?: "" else "")
    if (flags and READ_CURRENCY != 0) {
        val text = lines.joinToString("\n")
        result.put("Currency", listOf("EUR" to "€|EUR", "CHF" to "CHF", "USD" to "\\$|USD", "GBP" to "£|GBP")
            .firstOrNull { Regex(it.second).containsMatchIn(text) }?.first ?: "")
    }
    if (flags and READ_PAYMENT_STATE != 0) {
        val paid = lines.any { it.contains(Regex("bereits bezahlt|dankend erhalten|beglichen|already paid|paid in full", RegexOption.IGNORE_CASE)) }
        result.put("PaymentState", if (paid) "paid" else "open")
    }
    return result
}
