package de.dalrerex.sdk.barcode.graphic

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import de.dalrerex.sdk.barcode.utils.FORMAT_1D

/**
 * A view over the camera preview that draws its graphics (the detection frame and its
 * animation). boxShape is FORMAT_1D (a wide frame) or FORMAT_2D (a square one).
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = mutableListOf<Graphic>()
    var boxShape: Int = FORMAT_1D

    abstract class Graphic(protected val overlay: GraphicOverlay) {
        protected val context: Context get() = overlay.context
        abstract fun draw(canvas: Canvas)
    }

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
        postInvalidate()
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
