package de.dalrerex.sdk.barcode.graphic

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view over the camera preview of the multi scan that draws one graphic for each barcode found.
 */
class GraphicMultiOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = mutableListOf<Graphic>()

    abstract class Graphic(private val overlay: GraphicMultiOverlay) {
        abstract fun draw(canvas: Canvas)
        fun postInvalidate() = overlay.postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.toList() }.forEach { it.draw(canvas) }
    }
}
