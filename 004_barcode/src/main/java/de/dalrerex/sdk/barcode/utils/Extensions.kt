/*
 * Reads a Serializable intent extra, using the typed lookup on Android 13 and newer and an
 * unchecked cast on older versions.
 */
package de.dalrerex.sdk.barcode.utils

import android.content.Intent
import android.os.Build

import java.io.Serializable

object Extensions {
    @Suppress("DEPRECATION")
    fun <T : Serializable> Intent.getSerializable(key: String, m_class: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSerializableExtra(key, m_class)
        } else {
            getSerializableExtra(key) as T?
        }
}
