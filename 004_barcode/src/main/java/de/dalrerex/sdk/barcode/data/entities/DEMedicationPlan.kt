package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A German medication plan (bundeseinheitlicher Medikationsplan, "<MP" in a DataMatrix code).
 */
@Parcelize
data class DEMedicationPlan(
    val version: String? = null,
    val sequenceNumber: String? = null,
    val codePage: String? = null,
    val closed: String? = null,
    val printedCopy: String? = null,
    val hideActive: String? = null,
    val patient: DEMedicationPlanPatient,
    val doctor: DEMedicationPlanDoctor,
    val planGroups: List<DEMedicationPlanMedicationGroup>
) : Parcelable
