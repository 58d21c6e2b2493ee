/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode; ML Kit's detectors are
 * built for Android only): the scanner hands the picture on to zxing core, which finds every code
 * of the asked formats; typed payloads come from zxing's ResultParser, AAMVA driver licences
 * (PDF417) from a small parser here. Only the members the code calls.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.client.result.*
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.Calendar
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = moreFormats.fold(format) { a, b -> a or b } }
        /**
         * This call has no effect in this stub, unlike ML Kit, where it makes the scanner also
         * report potential barcodes that it finds but cannot decode.
         */
        fun enableAllPotentialBarcodes() = this
        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "barcode-scanning").apply { isDaemon = true } }

    private val formats = mapOf(
        BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
        BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93, BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
        BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
        BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8, BarcodeFormat.ITF to Barcode.FORMAT_ITF,
        BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE, BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
        BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E, BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
        BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
    )

    @JvmStatic
    fun getClient(): BarcodeScanner = getClient(BarcodeScannerOptions.Builder().build())

    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        @Volatile private var closed = false
        override fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) {
            check(!closed) { "This detector is already closed!" }
            scan(image, options.formats)
        }
        override fun close() { closed = true }
    }

    private fun scan(image: InputImage, mask: Int): List<Barcode> {
        val (lum, w, h) = image.uprightLuminance()
        val wanted = formats.filterValues { mask == Barcode.FORMAT_ALL_FORMATS || mask == Barcode.FORMAT_UNKNOWN || mask and it != 0 }.keys
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to wanted.toList(), DecodeHintType.TRY_HARDER to true)
        val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false)))
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bitmap, hints)
        } catch (e: NotFoundException) { return emptyList() }
        return results.distinctBy { it.barcodeFormat to it.text }.map { toBarcode(it, bitmap.blackMatrix) }
    }

    /**
     * zxing's result points lie inside the code (a QR code's are its finder patterns' centres, a
     * linear code's one scan line), so the box of the points grows, side by side, over the
     * binarized picture until each side's next line is light: the code's quiet zone.
     */
    private fun wholeCode(m: BitMatrix, l0: Int, t0: Int, r0: Int, b0: Int): Rect {
        var l = l0.coerceIn(0, m.width - 1); var t = t0.coerceIn(0, m.height - 1)
        var r = r0.coerceIn(l, m.width - 1); var b = b0.coerceIn(t, m.height - 1)
        fun dark(x0: Int, y0: Int, x1: Int, y1: Int) = (y0..y1).any { y -> (x0..x1).any { x -> m[x, y] } }
        do {
            var grown = false
            if (l > 0 && dark(l - 1, t, l - 1, b)) { l--; grown = true }
            if (r < m.width - 1 && dark(r + 1, t, r + 1, b)) { r++; grown = true }
            if (t > 0 && dark(l, t - 1, r, t - 1)) { t--; grown = true }
            if (b < m.height - 1 && dark(l, b + 1, r, b + 1)) { b++; grown = true }
        } while (grown)
        return Rect(l, t, r + 1, b + 1)
    }

    private fun toBarcode(r: Result, matrix: BitMatrix): Barcode {
        val pts = r.resultPoints.orEmpty().filterNotNull()
        // The box here is grown from zxing's result points and always lies upright along the
        // picture's axes, so the four corners below are just its corners (clockwise from top
        // left); ML Kit instead gives the code's own corner points, which follow a tilted code.
        val box = if (pts.isEmpty()) null else wholeCode(matrix, pts.minOf { it.x }.toInt(), pts.minOf { it.y }.toInt(), pts.maxOf { it.x }.toInt(), pts.maxOf { it.y }.toInt())
        val corners = box?.let { arrayOf<Point?>(Point(it.left, it.top), Point(it.right, it.top), Point(it.right, it.bottom), Point(it.left, it.bottom)) }
        val format = formats[r.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN
        val raw = r.text
        aamva(raw)?.let { return Barcode(format, Barcode.TYPE_DRIVER_LICENSE, raw, raw, r.rawBytes, box, corners, driverLicense = it) }
        val p = ResultParser.parseResult(r)
        fun make(type: Int, display: String? = p.displayResult) = Barcode(format, type, raw, display, r.rawBytes, box, corners,
            calendarEvent = (p as? CalendarParsedResult)?.let {
                // Status is always null, and the start and end times come from the parsed
                // timestamp through the default Calendar's time zone, so isUtc is always false and
                // rawValue is rebuilt in that zone; ML Kit gives the event's status and keeps
                // whether a time was given in UTC.
                Barcode.CalendarEvent(it.summary, it.description, it.location, it.organizer, null, dateTime(it.startTimestamp), dateTime(it.endTimestamp)) },
            contactInfo = (p as? AddressBookParsedResult)?.let { a ->
                Barcode.ContactInfo(
                    Barcode.PersonName(a.names?.firstOrNull(), a.pronunciation, null, a.names?.firstOrNull()?.substringBefore(' '), null,
                        a.names?.firstOrNull()?.takeIf { ' ' in it }?.substringAfterLast(' '), null),
                    a.org, a.title,
                    a.phoneNumbers.orEmpty().mapIndexed { i, n -> Barcode.Phone(n, phoneType(a.phoneTypes?.getOrNull(i))) },
                    a.emails.orEmpty().mapIndexed { i, e -> Barcode.Email(kind(a.emailTypes?.getOrNull(i)), e, null, null) },
                    a.getURLs().orEmpty().filterNotNull().toTypedArray(),
                    a.addresses.orEmpty().mapIndexed { i, l -> Barcode.Address(kind(a.addressTypes?.getOrNull(i)), arrayOf(l)) }) },
            email = (p as? EmailAddressParsedResult)?.let { Barcode.Email(Barcode.Email.TYPE_UNKNOWN, it.tos?.firstOrNull(), it.subject, it.body) },
            geoPoint = (p as? GeoParsedResult)?.let { Barcode.GeoPoint(it.latitude, it.longitude) },
            phone = (p as? TelParsedResult)?.let { Barcode.Phone(it.number, Barcode.Phone.TYPE_UNKNOWN) },
            sms = (p as? SMSParsedResult)?.let { Barcode.Sms(it.body, it.numbers?.firstOrNull()) },
            url = (p as? URIParsedResult)?.let { Barcode.UrlBookmark(it.title, it.uri) },
            wifi = (p as? WifiParsedResult)?.let {
                Barcode.WiFi(it.ssid, it.password, when (it.networkEncryption?.uppercase()) {
                    "WPA", "WPA2", "WPA3", "SAE" -> Barcode.WiFi.TYPE_WPA
                    "WEP" -> Barcode.WiFi.TYPE_WEP
                    else -> Barcode.WiFi.TYPE_OPEN
                }) })
        return when (p.type) {
            ParsedResultType.ADDRESSBOOK -> make(Barcode.TYPE_CONTACT_INFO)
            ParsedResultType.EMAIL_ADDRESS -> make(Barcode.TYPE_EMAIL)
            ParsedResultType.TEL -> make(Barcode.TYPE_PHONE)
            ParsedResultType.SMS -> make(Barcode.TYPE_SMS)
            ParsedResultType.URI -> make(Barcode.TYPE_URL, (p as URIParsedResult).uri)
            ParsedResultType.WIFI -> make(Barcode.TYPE_WIFI)
            ParsedResultType.GEO -> make(Barcode.TYPE_GEO)
            ParsedResultType.CALENDAR -> make(Barcode.TYPE_CALENDAR_EVENT)
            ParsedResultType.ISBN -> make(Barcode.TYPE_ISBN)
            ParsedResultType.PRODUCT -> make(Barcode.TYPE_PRODUCT)
            else -> make(Barcode.TYPE_TEXT, raw)
        }
    }

    private fun kind(t: String?) = when (t?.uppercase()) { "WORK" -> 1; "HOME" -> 2; else -> 0 }

    private fun phoneType(t: String?) = when (t?.uppercase()) {
        "WORK" -> Barcode.Phone.TYPE_WORK; "HOME" -> Barcode.Phone.TYPE_HOME; "FAX" -> Barcode.Phone.TYPE_FAX
        "CELL", "MOBILE" -> Barcode.Phone.TYPE_MOBILE; else -> Barcode.Phone.TYPE_UNKNOWN
    }

    private fun dateTime(millis: Long): Barcode.CalendarDateTime? {
        if (millis < 0) return null
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        val raw = String.format("%04d%02d%02dT%02d%02d%02d", c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH],
            c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND])
        return Barcode.CalendarDateTime(c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH],
            c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND], false, raw)
    }

    /**
     * AAMVA driver licence / ID card data ("@" + separators + "ANSI " + IIN + versions + subfile
     * designators, then one data element a line: a 3-letter id and its value); null if not such.
     */
    internal fun aamva(raw: String?): Barcode.DriverLicense? {
        if (raw == null || !raw.startsWith("@")) return null
        val header = Regex("(ANSI |AAMVA)\\d{6}(\\d{2})").find(raw) ?: return null
        val doc = Regex("(DL|ID)\\d{8}").find(raw, header.range.last)?.groupValues?.get(1) ?: "DL"
        val fields = mutableMapOf<String, String>()
        for (line in raw.split('\n', '\r')) {
            val data = if (line.contains(header.groupValues[1])) Regex("(?:DL|ID)(D[A-Z]{2}.*)$").find(line)?.groupValues?.get(1) ?: continue
                       else line.removePrefix("DL").removePrefix("ID")
            if (data.length > 3 && Regex("D[A-Z]{2}").matches(data.take(3))) fields.putIfAbsent(data.take(3), data.drop(3).trim())
        }
        if (fields.isEmpty()) return null
        return Barcode.DriverLicense(doc, fields["DAC"] ?: fields["DCT"], fields["DAD"], fields["DCS"] ?: fields["DAB"],
            fields["DBC"], fields["DAG"], fields["DAI"], fields["DAJ"], fields["DAK"], fields["DAQ"], fields["DBD"],
            fields["DBA"], fields["DBB"], fields["DCG"])
    }
}
