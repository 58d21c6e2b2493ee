package de.dalrerex.sdk.barcode.data

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Parcelable
import de.dalrerex.sdk.barcode.data.entities.CalendarEvent
import de.dalrerex.sdk.barcode.data.entities.ContactInfo
import de.dalrerex.sdk.barcode.data.entities.DEMedicationPlan
import de.dalrerex.sdk.barcode.data.entities.DriverLicense
import de.dalrerex.sdk.barcode.data.entities.Email
import de.dalrerex.sdk.barcode.data.entities.GeoPoint
import de.dalrerex.sdk.barcode.data.entities.Phone
import de.dalrerex.sdk.barcode.data.entities.SepaPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.Sms
import de.dalrerex.sdk.barcode.data.entities.SwissQRPaymentInfo
import de.dalrerex.sdk.barcode.data.entities.UrlBookmark
import de.dalrerex.sdk.barcode.data.entities.WiFi
import kotlinx.parcelize.Parcelize

/**
 * A scanned barcode as it comes back to the caller: its place, values, format and type, the typed
 * payload of its type (the others stay null), and where its cropped image was saved.
 */
@Parcelize
data class Barcode(
    val boundingBox: Rect?,
    val cornerPoints: Array<Point?>?,
    val rawBytes: ByteArray?,
    val rawValue: String?,
    val displayValue: String?,
    val format: BarcodeFormat?,
    val type: BarcodeType?,
    val calendarEvent: CalendarEvent? = null,
    val contactInfo: ContactInfo? = null,
    val driverLicense: DriverLicense? = null,
    val email: Email? = null,
    val geoPoint: GeoPoint? = null,
    val phone: Phone? = null,
    val sms: Sms? = null,
    val url: UrlBookmark? = null,
    val wifi: WiFi? = null,
    val sepaPaymentInfo: SepaPaymentInfo? = null,
    val swissQRPaymentInfo: SwissQRPaymentInfo? = null,
    val medicationPlan: DEMedicationPlan? = null,
    val imagePath: String?,
    val bitmap: Bitmap?,
    val timestamp: Long
) : Parcelable
