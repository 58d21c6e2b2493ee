package de.dalrerex.sdk.ui

import androidx.preference.PreferenceManager
import de.dalrerex.sdk.DalrerexSDK

/** The device's scan settings: automatic capture on or off, kept in the shared preferences. */
object DeviceConfig {
    private const val AUTO_CAPTURE_KEY = "DalrerexAutoCapture"

    var bAutomatischAusloesen: Boolean = true

    fun write(): Boolean = PreferenceManager.getDefaultSharedPreferences(DalrerexSDK.context).edit()
        .putBoolean(AUTO_CAPTURE_KEY, bAutomatischAusloesen).commit()
}
