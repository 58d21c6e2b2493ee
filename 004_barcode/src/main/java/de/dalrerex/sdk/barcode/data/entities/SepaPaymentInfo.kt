package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A SEPA credit transfer (EPC QR code / GiroCode, "BCD"), field by field in the code's line order.
 */
@Parcelize
data class SepaPaymentInfo(
    val serviceTag: String? = null,
    val versionTag: String? = null,
    val charaterSet: String? = null,
    val identificationTag: String? = null,
    val bic: String? = null,
    val payeeName: String? = null,
    val iban: String? = null,
    val amount: String? = null,
    val purpose: String? = null,
    val purposeToPayee: String? = null,
    val ownInfo: String? = null
) : Parcelable
