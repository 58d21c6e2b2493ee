package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A contact (vCard, MECARD) read from a barcode.
 */
@Parcelize
data class ContactInfo(
    val addresses: List<Address>,
    val emails: List<Email>,
    val name: PersonName,
    val organization: String,
    val phones: List<Phone>,
    val title: String,
    val urls: List<String>
) : Parcelable
