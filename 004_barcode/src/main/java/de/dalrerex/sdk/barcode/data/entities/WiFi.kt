package de.dalrerex.sdk.barcode.data.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * WiFi entity
 */
@Parcelize
data class WiFi(
    val password: String? = "",
    val ssid: String? = "",
    val encryptionType: WifiEncryptionType
) : Parcelable
