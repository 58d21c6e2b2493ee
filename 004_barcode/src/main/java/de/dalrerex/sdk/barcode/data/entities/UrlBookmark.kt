package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * URL bookmark entity
 */
@Parcelize
data class UrlBookmark(
    val title: String? = "",
    val url: String? = ""
) : Parcelable
