/*
 * Defines a Material button that reads the scanner's global configuration once, at construction.
 * Each of the three constructors calls init after the superclass has applied its attributes, so
 * the configured color replaces any text color or icon tint set in XML, and later configuration
 * changes do not recolor existing buttons.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.Keep
import com.google.android.material.button.MaterialButton

/**
 * This MaterialButton variant tints its text and icon with the configured primary [DalrerexColor].
 */
@Keep
class ButtonSecondary : MaterialButton {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init()
    }

    private fun init() {
        val primaryColor = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary
        // With no primary color configured, the button keeps its theme or XML colors.
        if (primaryColor != null) {
            val themedColor = getThemedColor(context, primaryColor)
            setTextColor(themedColor)
            iconTint = ColorStateList.valueOf(themedColor)
        }
    }
}
