package de.dalrerex.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.Keep
import com.google.android.material.button.MaterialButton

/**
 * Element for settings attributes of secondary material button.
 */
@Keep
internal class ButtonSecondary : MaterialButton {

    /**
     * Constructor for ButtonSecondary.
     *
     * @property[context] Context.
     */
    constructor(context: Context) : super(context) {
        // Every constructor calls init(), so the configured color applies however the button is
        // created.
        init()
    }

    /**
     * Constructor for ButtonSecondary.
     *
     * @property[context] Context.
     * @property[attrs] AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * Constructor for ButtonSecondary.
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
     * Method for sett text color for secondary button when initialize class.
     */
    private fun init() {

        //set color text and icons
        if (ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary != null) {
            // Only the text and icon take colorPrimary; the background is left to the style. When
            // colorPrimary is null, nothing is changed.
            val color = context.resolveThemeColor(ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary!!)
            setTextColor(color)
            iconTint = ColorStateList.valueOf(color)
        }
    }
}
