package de.dalrerex.sdk.ui

import androidx.annotation.Keep

/**
 * Describes the color scheme of the status bar.
 */
@Keep
enum class StatusBarAppearance {
    LIGHT,

    DARK;
}
