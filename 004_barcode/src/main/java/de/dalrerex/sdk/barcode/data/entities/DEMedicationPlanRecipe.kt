package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A recipe line of a medication plan.
 */
@Parcelize
data class DEMedicationPlanRecipe(
    val date: String?,
    val observation: String?
) : Parcelable
