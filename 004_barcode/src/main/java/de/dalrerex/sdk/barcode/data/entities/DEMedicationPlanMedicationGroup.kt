package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One block of a medication plan: its medications, notes and recipes.
 */
@Parcelize
data class DEMedicationPlanMedicationGroup(
    val medications: List<DEMedicationPlanMedication>,
    val changeMedicationPlan: String,
    val tsExpert: String,
    val observations: List<String>,
    val recipes: List<DEMedicationPlanRecipe>
) : Parcelable
