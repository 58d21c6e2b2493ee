package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A postal address of a contact, line by line.
 */
@Parcelize
data class Address(
    val addressLines: Array<String>,
    val type: AddressType
) : Parcelable {
    override fun equals(other: Any?) = other is Address && addressLines.contentEquals(other.addressLines) && type == other.type
    override fun hashCode() = 31 * addressLines.contentHashCode() + type.hashCode()
}
