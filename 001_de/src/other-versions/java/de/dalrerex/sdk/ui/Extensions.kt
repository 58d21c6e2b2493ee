/*
 * Helpers for the scanner UI: reading a Serializable intent extra on any API level, resolving a
 * themed color attribute, detecting night mode, and picking a DalrerexColor's light or dark value
 * to match it.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

internal object Extensions {
    /**
     * On API 33 and later the typed overload checks the class; older versions use the untyped call
     * with an unchecked cast.
     */
    fun <T : Serializable> Intent.getSerializable(key: String, m_class: Class<T>): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getSerializableExtra(key, m_class)
        } else {
            @Suppress("DEPRECATION", "UNCHECKED_CAST") this.getSerializableExtra(key) as T?
        }
    }

    @ColorInt
    fun Context.getColorResCompat(@AttrRes id: Int): Int {
        // The attribute is resolved on the SDK context under the configured scanner theme, not
        // under the receiver's own theme.
        val resolvedAttr = run {
            val themedContext =
                ContextThemeWrapper(DalrerexSDK.context, ActivityDalrerex.documentScannerConfiguration.theme)
            val typedValue = TypedValue()
            themedContext.theme.resolveAttribute(id, typedValue, true)
            typedValue
        }
        // A nonzero resourceId means the attribute points at a color resource, which is loaded
        // through the receiver; otherwise data already holds the literal color.
        return if (resolvedAttr.resourceId != 0) ContextCompat.getColor(this, resolvedAttr.resourceId) else resolvedAttr.data
    }


    fun Context.isDarkMode(): Boolean {
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    fun Context.getDalrerexColor(color: DalrerexColor): Int {
        // Color.parseColor throws IllegalArgumentException when the chosen string is not a valid
        // color.
        return Color.parseColor(if (this.isDarkMode()) color.dark else color.light)
    }
}
