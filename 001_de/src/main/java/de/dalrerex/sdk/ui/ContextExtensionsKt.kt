/*
 * Provides two Context helpers: vibrate plays a short haptic pulse picked by Android API level,
 * and getThemedColor picks the dark or light colour string of a DalrerexColor from the current
 * night-mode setting and parses it to an ARGB int.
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
import CyvaBex.barcode.ExceptionLogger
import java.io.Serializable

/**
 * Any Exception from the system services is caught and handed to ExceptionLogger instead of
 * reaching the caller.
 */
fun Context.vibrate() {
    val duration = 50L
    try {
        // From API 31 the vibrator comes from VibratorManager and plays the predefined
        // double-click effect, so duration is not used on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            val vibratorManager =
                this.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager

            val vibr = VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
            vibratorManager.defaultVibrator.takeIf { it.hasVibrator() }?.vibrate(vibr)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {


            // Predefined effects exist only from API 29, so API 26 to 28 fall back to a 50 ms
            // one-shot at default amplitude.
            val vibr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
            } else {
                VibrationEffect.createOneShot(
                    duration,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            }

            val vibratorService =
                this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibratorService.hasVibrator()) {
                vibratorService.vibrate(vibr)
            }
        } else {
            // Below API 26 there is no VibrationEffect, so the deprecated vibrate(long) plays a
            // plain 50 ms pulse.
            val vibratorService =
                this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            if (vibratorService.hasVibrator()) // Vibrator availability checking
                vibratorService.vibrate(duration)

        }
    } catch (e: Exception) {
        ExceptionLogger.logError("Vibrator failed with Exception: ",e,Logger)
    }
}

fun Context.getThemedColor(color: DalrerexColor): Int {
    val isDarkTheme =
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> false
        }

    return if (isDarkTheme) {
        Color.parseColor(color.dark)
    } else {
        Color.parseColor(color.light)
    }
}
