/*
 * Validity flag plus per-field error messages returned by validation.
 */
package de.dalrerex.sdk.ui.girocodegenerator

import androidx.annotation.Keep

@Keep
data class ValidationResult(
    val isValid: Boolean,
    val errors: Map<GiroField, String>
)
