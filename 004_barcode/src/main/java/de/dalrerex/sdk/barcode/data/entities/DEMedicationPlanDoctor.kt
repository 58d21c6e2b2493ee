package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The doctor or pharmacy that printed a medication plan, and when.
 */
@Parcelize
data class DEMedicationPlanDoctor(
    val name: String,
    val lanr: String,
    val idf: String,
    val kik: String,
    val street: String,
    val city: String,
    val country: String,
    val phone: String,
    val mail: String,
    val date: CalendarDateTime
) : Parcelable
