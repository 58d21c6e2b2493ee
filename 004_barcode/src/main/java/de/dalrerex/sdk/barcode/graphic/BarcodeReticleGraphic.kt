/*
 * Draws the detection frame as a white rounded rectangle and, while the animator runs, a fading
 * ring around it.
 */
package de.dalrerex.sdk.barcode.graphic

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import de.dalrerex.sdk.barcode.utils.getBarcodeReticleBox

/**
 * The detection frame: a barcode is taken once it lies inside boxRect. Draws the frame and the
 * animator's ripple around it.
 */
class BarcodeReticleGraphic(overlay: GraphicOverlay, private val animator: CameraReticleAnimator) :
    GraphicOverlay.Graphic(overlay) {

    /**
     * Computed once when the graphic is built, so it keeps the overlay's size at that moment.
     */
    val boxRect: RectF = getBarcodeReticleBox(overlay)

    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.WHITE
    }
    private val ripplePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(boxRect, 16f, 16f, framePaint)
        val p = animator.progress
        // Progress 0, as after the animator's cancel, draws no ring.
        if (p > 0f) {
            // At progress 0.5 the ring stands 20 px outside the frame on each side with alpha 127,
            // reaching 40 px and alpha 0 at progress 1.
            val grow = 40f * p
            ripplePaint.alpha = (255 * (1 - p)).toInt()
            canvas.drawRoundRect(
                RectF(boxRect.left - grow, boxRect.top - grow, boxRect.right + grow, boxRect.bottom + grow),
                16f, 16f, ripplePaint
            )
        }
    }
}
