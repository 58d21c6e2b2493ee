/*
 * Names three WiFi security modes; @Parcelize lets values be written into Android Parcels.
 */
package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * WiFi encryption types entity
 */
@Parcelize
enum class WifiEncryptionType: Parcelable {
    OPEN,
    WPA,
    WEP
}
