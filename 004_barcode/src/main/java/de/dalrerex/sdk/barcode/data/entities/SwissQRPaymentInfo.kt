package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A Swiss QR-bill ("SPC"), field by field in the code's line order.
 */
@Parcelize
data class SwissQRPaymentInfo(
    val qrTypeHeader: String? = null,
    val versionNumber: String? = null,
    val qrCodingType: String? = null,
    val qrIbanAddressType: String? = null,
    val nameCreditor: String? = null,
    val street: String? = null,
    val houseNumber: String? = null,
    val postalCode: String? = null,
    val town: String? = null,
    val createCountry: String? = null,
    val addresLine1: String? = null,
    val addresLine2: String? = null,
    val iban: String? = null,
    val amount: String? = null,
    val currency: String? = null,
    val debtorName: String? = null,
    val debtorStreet: String? = null,
    val debtorStreetNr: String? = null,
    val debtorPostalCode: String? = null,
    val debtorTown: String? = null,
    val debtorCountry: String? = null,
    val debtorAddresLine1: String? = null,
    val debtorAddresLine2: String? = null,
    val reference: String? = null,
    val referenceAdditionalInfo: String? = null,
    val billInformation: String? = null,
    val alternativeProcedure1: String? = null,
    val alternativeProcedure2: String? = null,
    val qrCode: String? = null,
    val uclimnitySubfeed: String? = null,
    val uclimnitySubfeedTax: String? = null,
    val uclimnitySubfeedReducedTax: String? = null
) : Parcelable
