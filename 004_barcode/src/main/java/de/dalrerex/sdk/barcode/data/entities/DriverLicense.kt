/*
 * Holds a driver license's personal, address, date and document fields as one Parcelable value, so
 * it can travel in Android Bundles or Intents.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Each field defaults to an empty string but still accepts an explicit null.
 */
@Parcelize
data class DriverLicense(
    val addressCity: String ?= "",
    val addressState: String ?= "",
    val addressStreet: String ?= "",
    val addressZip: String ?= "",
    val birthDate: String ?= "",
    val documentType: String ?= "",
    val expiryDate: String ?= "",
    val firstName: String ?= "",
    val gender: String ?= "",
    val issueDate: String ?= "",
    val issuingCountry: String ?= "",
    val lastName: String ?= "",
    val licenseNumber: String ?= "",
    val middleName: String ?= ""
) : Parcelable
