package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The name of a contact, in its parts.
 */
@Parcelize
data class PersonName(
    val first: String,
    val formattedName: String,
    val last: String,
    val middle: String,
    val prefix: String,
    val pronunciation: String,
    val suffix: String
) : Parcelable
