package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The kind of a phone number.
 */
@Parcelize
enum class PhoneType : Parcelable {
    HOME,
    WORK,
    MOBILE,
    FAX,
    UNKNOWN
}
