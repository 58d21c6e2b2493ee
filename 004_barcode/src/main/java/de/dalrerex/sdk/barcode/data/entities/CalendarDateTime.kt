package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A date and time of a calendar event or a medication plan; parts that are missing stay null.
 */
@Parcelize
data class CalendarDateTime(
    val day: Int? = null,
    val hours: Int? = null,
    val minutes: Int? = null,
    val month: Int? = null,
    val seconds: Int? = null,
    val year: Int? = null,
    val isUtc: Boolean? = null,
    val rawValue: String = ""
) : Parcelable
