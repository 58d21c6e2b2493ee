/*
 * Holds a latitude and longitude pair; either coordinate may be null.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class GeoPoint(
    val latitude: Double?,
    val longitude: Double?
) : Parcelable
