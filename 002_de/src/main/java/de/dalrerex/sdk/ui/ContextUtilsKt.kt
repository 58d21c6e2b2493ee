/*
 * Context and Intent helpers that choose an API path by the running SDK level. They give a short
 * haptic pulse, read a typed Serializable extra, and pick a color from a light/dark pair according
 * to the current night mode.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.io.Serializable

fun Context.vibrateBriefly() {
    // Length in milliseconds. Only the one-shot and pre-API-26 branches use it; the predefined
    // effect sets its own length.
    val dur: Long = 50
    try {
        val sdk = Build.VERSION.SDK_INT
        // API 31 and up use the default vibrator from VibratorManager. API 29–30 play the same
        // double-click effect through Vibrator, API 26–28 play a one-shot pulse, and older levels
        // use the plain duration call.
        if (sdk >= Build.VERSION_CODES.S) {
            val manager =
                getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
            manager.defaultVibrator.apply {
                if (hasVibrator()) {
                    vibrate(effect)
                }
            }
        } else if (sdk >= Build.VERSION_CODES.O && sdk < Build.VERSION_CODES.S) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            val effect = if (sdk >= Build.VERSION_CODES.Q) {
                VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
            } else VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator.apply {
                if (hasVibrator()) {
                    vibrate(effect)
                }
            }
        } else {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.apply {
                if (hasVibrator()) {
                    vibrate(dur)
                }
            }
        }
    } catch (e: Exception) {
        // Any failure, such as a missing service, is logged and swallowed, so callers never see
        // it.
        CyvaBex.barcode.ExceptionLogger.logError("Vibrator failed with Exception: ", e, Logger)
    }
}

@Suppress("DEPRECATION")
fun <T : Serializable> Intent.getSerializableExtraCompat(
    key: String,
    clazz: Class<T>
): T? {
    // Before API 33, the untyped lookup result is cast to T without a runtime check, because T is
    // erased.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(key, clazz)
    } else getSerializableExtra(key) as T?
}

/**
 * Only the night-mode bits of uiMode are tested, so "undefined" selects light. Color.parseColor
 * throws IllegalArgumentException for a string it cannot parse.
 */
fun Context.resolveThemeColor(color: DalrerexColor): Int =
    Color.parseColor(
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) color.dark
        else color.light
    )
