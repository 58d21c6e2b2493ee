package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The kind of a contact's address.
 */
@Parcelize
enum class AddressType : Parcelable {
    HOME,
    WORK,
    UNKNOWN
}
