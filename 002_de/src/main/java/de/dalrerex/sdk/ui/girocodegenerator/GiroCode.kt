/*
 * Holds a GiroCode payment payload's fields as plain strings, with fixed defaults for service tag
 * and character set.
 */
package de.dalrerex.sdk.ui.girocodegenerator

import androidx.annotation.Keep

@Keep
data class GiroCode(
    val serviceTag: String = "BCD",
    val version: String,
    val characterSet: String = "1",
    val identification: String,
    val bic: String?,
    val name: String?,
    val iban: String?,
    val amount: String?,
    val purposeCode: String?,
    val remittanceText: String?,
    val remittanceReference: String?,
    val information: String?
)
