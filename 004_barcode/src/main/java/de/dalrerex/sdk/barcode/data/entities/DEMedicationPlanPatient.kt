package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The patient of a medication plan; the measurements and flags are empty when the plan has none.
 */
@Parcelize
data class DEMedicationPlanPatient(
    val firstName: String,
    val lastName: String,
    val titlePrefix: String,
    val insuranceNo: String,
    val insuranceId: String,
    val egkId: String,
    val birthDate: String,
    val gender: String,
    val weight: String = "",
    val height: String = "",
    val circumference: String = "",
    val bsa: String = "",
    val bmi: Boolean = false,
    val poa: Boolean = false,
    val expert: String = ""
) : Parcelable
