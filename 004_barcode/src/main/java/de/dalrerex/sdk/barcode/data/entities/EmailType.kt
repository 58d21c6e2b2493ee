/*
 * Lists the email categories, which Parcelize lets travel inside a Parcel.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class EmailType : Parcelable {
    HOME,
    UNKNOWN,
    WORK
}
