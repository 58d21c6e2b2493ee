package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A phone number and its kind.
 */
@Parcelize
data class Phone(
    val number: String?,
    val type: PhoneType
) : Parcelable
