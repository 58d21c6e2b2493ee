/*
 * Validates and serializes GiroCode (EPC QR) payment data. Both validate and toGiroCodeString
 * first run normalize, which trims the fields, uppercases the codes, strips spaces from the IBAN
 * and the reference, and turns a decimal comma into a dot. The checks therefore see the same
 * values that get written. validate runs one check per field against a shared error map, and each
 * check adds at most one message per field; the input counts as valid only when the map stays
 * empty. Messages are resolved from Android string resources at the moment a check fails, while
 * toGiroCodeString writes the normalized fields as newline-joined lines without validating them.
 */
package de.dalrerex.sdk.ui.girocodegenerator

import androidx.annotation.Keep
import androidx.annotation.StringRes
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.R
import java.math.BigDecimal
import java.util.Locale

@Keep
object GiroCodeValidator {

    /**
     * validateBic treats the first entry, "001", as the version for which a BIC is mandatory.
     */
    val versions = listOf("001", "002")

    val identifications = listOf("SCT", "INST")

    val purposeCodes = listOf(
        "BENE", "DEPT", "GDDS",
        "MTUP", "PENS", "SALA", "TRAD"
    )

    //Objektreferenz/Kundenreferenz des Zahlungsempfängers (Endbegünstigten) in Form eines strukturierten Verwendungszweckes Bsp: RF<Prüfziffer><beliebige, max. 21-stellige alphanumerische Referenz>, wie z.B. RF18xxxx‘ .
    private val RF_REGEX = Regex("^RF\\d{2}[A-Z0-9]{1,21}$")

    /**
     * Returns a copy, so the caller's GiroCode is left unchanged, and characterSet passes through
     * as given. Example: amount "12,50 " becomes "12.50" and IBAN "de89 3704" becomes "DE893704".
     */
    private fun normalize(input: GiroCode): GiroCode = input.copy(
        serviceTag = input.serviceTag.trim().uppercase(Locale.ROOT),
        version = input.version.trim(),
        identification = input.identification.trim().uppercase(Locale.ROOT),
        bic = input.bic?.trim()?.uppercase(Locale.ROOT),
        name = input.name?.trim(),
        iban = input.iban?.replace(" ", "")?.trim()?.uppercase(Locale.ROOT),
        amount = input.amount?.replace(",", ".")?.trim(),
        purposeCode = input.purposeCode?.trim()?.uppercase(Locale.ROOT),
        remittanceText = input.remittanceText?.trim(),
        remittanceReference = input.remittanceReference?.trim()?.replace(" ", "")?.uppercase(Locale.ROOT),
        information = input.information?.trim()
    )

    // ---------- Validierung ----------
    private fun validateBic(input: GiroCode, errors: MutableMap<GiroField, String>) {
        val bic = input.bic ?: ""
        // A blank BIC is an error only for version 001. For any other version a missing BIC is
        // accepted, but a BIC that is given must still be well-formed.
        if (input.version == versions.first() && bic.isBlank()) {
            errors[GiroField.BIC] =
                get(R.string.dalrerex__sdk_giro_error_bic_required_v001)
            return
        }
        if (bic.isNotBlank() && !isValidBic(bic)) {
            errors[GiroField.BIC] =
                get(R.string.dalrerex__sdk_giro_error_bic_invalid)
            return
        }
    }

    private fun validateName(input: GiroCode, errors: MutableMap<GiroField, String>) {
        val name = input.name ?: ""
        if (name.isBlank()) {
            errors[GiroField.NAME] = get(R.string.dalrerex__sdk_giro_error_name_required)
            return
        }

        // The limit is 70 characters of String.length, counted after normalize has trimmed the
        // name.
        if (name.length > 70) {
            errors[GiroField.NAME] = get(R.string.dalrerex__sdk_giro_error_name_too_long)
            return
        }
    }

    private fun validateIban(input: GiroCode, errors: MutableMap<GiroField, String>) {
        val iban = input.iban ?: ""
        if (iban.isBlank()) {
            errors[GiroField.IBAN] = get(R.string.dalrerex__sdk_giro_error_iban_required)
            return
        }

        if (!isValidIban(iban)) {
            errors[GiroField.IBAN] = get(R.string.dalrerex__sdk_giro_error_iban_invalid)
            return
        }
    }

    private fun validateAmount(input: GiroCode, errors: MutableMap<GiroField, String>) {
        val amount = input.amount ?: ""
        // The amount is optional, so a blank value adds no error.
        if (amount.isBlank()) return

        val msgRes = validateAmountFormatAndRange(amount) ?: return
        errors[GiroField.AMOUNT] = get(msgRes)
    }

    private fun validatePurposeCode(input: GiroCode, errors: MutableMap<GiroField, String>) {
        val purposeCode = input.purposeCode ?: ""
        // Checked as written, since it goes into the payload as written.
        if (purposeCode.isNotBlank() && !isValidPurposeCode(purposeCode)) {
            errors[GiroField.PURPOSE] =
                get(R.string.dalrerex__sdk_giro_error_purpose_invalid)
            return
        }
    }

    private fun validateRemittance(input: GiroCode, errors: MutableMap<GiroField, String>) {
        val remittanceReference = input.remittanceReference ?: ""
        val remittanceText = input.remittanceText ?: ""

        // Reference and text exclude each other. When both are given, each field gets its own
        // message and neither is checked further.
        if (remittanceText.isNotBlank() && remittanceReference.isNotBlank()) {
            errors[GiroField.REMITTANCE_TEXT] =
                get(R.string.dalrerex__sdk_giro_error_remittance_mutual_text)
            errors[GiroField.REMITTANCE_REFERENCE] =
                get(R.string.dalrerex__sdk_giro_error_remittance_mutual_ref)
            return
        }

        if (remittanceReference.isNotBlank()) {
            validateRemittanceReference(remittanceReference, errors)
        }

        if (remittanceText.isNotBlank()) {
            validateRemittanceText(remittanceText, errors)
        }
    }

    private fun validateRemittanceReference(ref: String, errors: MutableMap<GiroField, String>) {
        // Length is checked before the RF format, so an overlong value reports only the too-long
        // message.
        if (ref.length > 25) {
            errors[GiroField.REMITTANCE_REFERENCE] =
                get(R.string.dalrerex__sdk_giro_error_rem_ref_too_long)
            return
        }

        if (!isValidCreditorReferenceRF(ref)) {
            errors[GiroField.REMITTANCE_REFERENCE] =
                get(R.string.dalrerex__sdk_giro_error_rem_ref_invalid)
            return
        }
    }

    private fun validateRemittanceText(text: String, errors: MutableMap<GiroField, String>) {
        if (text.length > 140) {
            errors[GiroField.REMITTANCE_TEXT] =
                get(R.string.dalrerex__sdk_giro_error_rem_text_too_long)
            return
        }
    }

    private fun validateInformation(input: GiroCode, errors: MutableMap<GiroField, String>) {
        val information = input.information ?: ""
        if (information.isNotBlank() && information.length > 70) {
            errors[GiroField.INFORMATION] =
                get(R.string.dalrerex__sdk_giro_error_information_too_long)
            return
        }
    }

    // ---------- Utils ----------

    private fun isValidBic(bic: String): Boolean {
        // The pattern is a 4-letter bank code, a 2-letter country, a 2-character location and an
        // optional 3-character branch, which gives 8 or 11 characters.
        val ok = Regex("^[A-Z]{4}[A-Z]{2}[A-Z0-9]{2}([A-Z0-9]{3})?$").matches(bic)
        return ok && (bic.length == 8 || bic.length == 11)
    }

    private fun isValidPurposeCode(code: String): Boolean {
        return code.length == 4 && code.matches(Regex("^[A-Z0-9]{4}$"))
    }

    /**
     * Prüft Format und Wertebereich eines EPC-Betrags.
     * Liefert die String-Ressource der Fehlermeldung oder null, wenn der Betrag gültig ist.
     */
    private fun validateAmountFormatAndRange(raw: String): Int? {
        val s = raw.trim()
        if (s.isEmpty()) return null // empty are OK

        // Allows up to 12 integer digits and at most two decimals. The next check then rejects
        // exactly one decimal, so "5" and "5.00" pass but "5.0" fails.
        val format = Regex("^\\d{1,12}(\\.\\d{1,2})?$")
        if (!format.matches(s)) {
            return R.string.dalrerex__sdk_giro_error_amount_format
        }

        // "1.0" ungültig
        if (Regex("^\\d+\\.\\d{1}$").matches(s)) {
            return R.string.dalrerex__sdk_giro_error_amount_format
        }

        val bd = s.toBigDecimalOrNull() ?: return null
        val min = BigDecimal("0.01")
        val max = BigDecimal("999999999.99")

        // Example: "0.00" passes the format but is below 0.01. "1000000000" has ten digits and
        // passes the format but is above the maximum.
        if (bd < min) {
            return R.string.dalrerex__sdk_giro_error_amount_min
        }
        if (bd > max) {
            return R.string.dalrerex__sdk_giro_error_amount_max
        }

        return null
    }

    private fun isValidIban(iban: String): Boolean {
        // Requires 15 to 34 uppercase alphanumerics, then applies the mod-97 check, where a
        // correct IBAN leaves remainder 1.
        if (!iban.matches(Regex("^[A-Z0-9]{15,34}$"))) return false
        return mod97IbanChecksum(iban) == 1
    }

    private fun isValidCreditorReferenceRF(input: String): Boolean {
        val refInput = input.replace(" ", "").uppercase(Locale.ROOT)
        // The same mod-97 rule as for IBANs applies, with RF and its check digits in the place of
        // the country and its check digits.
        if (refInput.length !in 4..25) return false
        if (!RF_REGEX.matches(refInput)) return false
        return mod97IbanChecksum(refInput) == 1
    }

    /**
     * Moves the first four characters to the end and expands each letter to two digits by code
     * minus 55, so A becomes 10 and R becomes 27. It then folds digit by digit into a running
     * remainder mod 97, so the remainder never exceeds 969 and cannot overflow Int.
     */
    private fun mod97IbanChecksum(value: String): Int {
        val rearranged = value.drop(4) + value.take(4)
        var remainder = 0

        for (ch in rearranged) {
            val digits = if (ch.isDigit()) ch.toString() else (ch.code - 55).toString()
            for (d in digits) {
                val n = d.code - 48
                remainder = (remainder * 10 + n) % 97
            }
        }
        return remainder
    }

    /**
     * Messages are resolved through DalrerexSDK.context when validation runs.
     */
    private fun get(@StringRes resId: Int): String {
        return DalrerexSDK.context.getString(resId)
    }

    /**
     * None of the checks stops the others, so every field error is collected in a single pass.
     */
    fun validate(input: GiroCode): ValidationResult {
        val errors = mutableMapOf<GiroField, String>()

        val code = normalize(input)

        validateBic(code, errors)

        validateName(code, errors)

        validateIban(code, errors)

        validateAmount(code, errors)

        validatePurposeCode(code, errors)

        validateRemittance(code, errors)

        validateInformation(code, errors)

        return ValidationResult(errors.isEmpty(), errors)
    }

    fun toGiroCodeString(input: GiroCode): String {
        val code = normalize(input)

        val amount = code.amount?.trim() ?: ""

        // Writes twelve lines in EPC order. An absent value becomes an empty line, so every later
        // field keeps its position, and the amount gets the EUR prefix only when it is present.
        return listOf(
            code.serviceTag,
            code.version,
            code.characterSet,
            code.identification,
            code.bic ?: "",
            code.name ?: "",
            code.iban ?: "",
            if (amount.isBlank()) "" else "EUR$amount",
            code.purposeCode ?: "",
            if (!(code.remittanceReference ?: "").trim().isNullOrBlank() && (code.remittanceText ?: "").isNullOrBlank()) code.remittanceReference?.trim() ?: "" else "",
            if (!(code.remittanceText ?: "").trim().isNullOrBlank() && (code.remittanceReference ?: "").isNullOrBlank()) code.remittanceText?.trim() ?: "" else "",
            code.information ?: ""
        ).joinToString("\n")
    }
}
