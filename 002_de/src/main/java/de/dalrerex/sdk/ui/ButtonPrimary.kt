package de.dalrerex.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.Keep
import com.google.android.material.button.MaterialButton

/**
 * Element for settings attributes of primary material button.
 */
@Keep
internal class ButtonPrimary : MaterialButton {

    /**
     * Constructor for ButtonPrimary.
     *
     * @property[context] Context.
     */
    constructor(context: Context) : super(context) {
        // Every constructor calls init(), so the configured colors apply whether the button is
        // created in code or inflated from XML.
        init()
    }

    /**
     * Constructor for ButtonPrimary.
     *
     * @property[context] Context.
     * @property[attrs] AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * Constructor for ButtonPrimary.
     *
     * @property[context] Context.
     * @property[attrs] AttributeSet.
     * @property[defStyleAttr] Int.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Method for sett background and text color for primary button when initialize class.
     */
    private fun init() {

        //set background color
        if (ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary != null) {
            // The background is overridden only when colorPrimary is set; otherwise the style's
            // tint stays. The configuration is read once, at construction, so later changes do not
            // reach existing buttons.
            backgroundTintList = ColorStateList.valueOf(context.resolveThemeColor(ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary!!))
        }

        //set color text and icons
        if (ActivityDalrerex.documentScannerConfiguration.colorConfig.colorOnPrimary != null) {
            // Text and icon share one color so they always match.
            val color = context.resolveThemeColor(ActivityDalrerex.documentScannerConfiguration.colorConfig.colorOnPrimary!!)
            setTextColor(color)
            iconTint = ColorStateList.valueOf(color)
        }
    }
}
