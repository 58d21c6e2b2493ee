package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * SMS entity
 */
@Parcelize
data class Sms(
    val message: String? = "",
    val phoneNumber: String? = ""
) : Parcelable
