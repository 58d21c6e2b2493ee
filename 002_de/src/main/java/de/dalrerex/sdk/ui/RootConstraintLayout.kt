/*
 * After each draw pass, this layout copies the canvas's maximum bitmap width and height into
 * ImageManager's defaults, so those values are set only once the layout has drawn.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

class RootConstraintLayout(context: Context, attr: AttributeSet? = null) : ConstraintLayout(context, attr) {

    override fun dispatchDraw(canvas: Canvas) {

        super.dispatchDraw(canvas)

        ImageManager.defaultWidth = canvas.maximumBitmapWidth
        ImageManager.defaultHeight = canvas.maximumBitmapHeight

    }

}
