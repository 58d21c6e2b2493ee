package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One medication of a medication plan, with its dosage.
 */
@Parcelize
data class DEMedicationPlanMedication(
    val pzn: String,
    val name: String,
    val amount: String,
    val unit: String,
    val strength: String,
    val shape: String,
    val morning: String,
    val noon: String,
    val evening: String,
    val night: String,
    val notes: String,
    val bvdLong: String,
    val bw: String,
    val noSubstitution: String,
    val active: String,
    val mud: String
) : Parcelable
