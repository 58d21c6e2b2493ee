/*
 * Keys that identify GiroCode fields in the validator's per-field error map.
 */
package de.dalrerex.sdk.ui.girocodegenerator

import androidx.annotation.Keep

@Keep
enum class GiroField {
    VERSION,
    IDENTIFICATION,
    BIC,
    NAME,
    IBAN,
    AMOUNT,
    PURPOSE,
    REMITTANCE_TEXT,
    REMITTANCE_REFERENCE,
    INFORMATION
}
