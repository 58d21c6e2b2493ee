/*
 * Holds an email's address, subject, body and category as a Parcelable value.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Email(
    val Address: String ?= "",
    val body: String ?= "",
    val subject: String ?= "",
    val type: EmailType
) : Parcelable
