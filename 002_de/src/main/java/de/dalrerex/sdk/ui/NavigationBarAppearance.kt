package de.dalrerex.sdk.ui

import androidx.annotation.Keep

/**
 * Describes the color scheme of the navigation bar.
 */
@Keep
enum class NavigationBarAppearance {

    /**
     * LIGHT and DARK are the only appearances this enum offers.
     */
    LIGHT,

    DARK;
}
