package de.dalrerex.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet

import androidx.annotation.Keep

import com.google.android.material.button.MaterialButton

@Keep
class ButtonPrimary : MaterialButton {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Colours come from the shared ActivityDalrerex configuration at construction time, and later
     * changes do not affect existing buttons. A null colour leaves the style's value in place. The
     * text and icon share colorOnPrimary.
     */
    private fun init() {
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
            backgroundTintList = ColorStateList.valueOf(getThemedColor(context, it))
        }
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorOnPrimary?.let {
            val color = getThemedColor(context, it)
            setTextColor(color)
            this.iconTint = ColorStateList.valueOf(color)
        }
    }
}
