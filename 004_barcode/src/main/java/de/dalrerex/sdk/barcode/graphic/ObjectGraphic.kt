/*
 * Draws a filled, outlined shape over one barcode on a GraphicMultiOverlay, and when it is created
 * it slides that shape's corners toward where ML Kit places the same barcode in the current result
 * list. The init block takes the stored barcode's corner points and looks up the ML Kit barcode
 * with the same raw value. If both exist, it starts a 100 ms linear animation. Each animation tick
 * writes interpolated corners into currentCornerPoints. draw reads that same array, so the
 * animator and the drawing share it as their only state.
 */
package de.dalrerex.sdk.barcode.graphic

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.view.animation.LinearInterpolator
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.utils.resolveColor
import de.dalrerex.sdk.dalrerex_sdk_barcode.R

class ObjectGraphic constructor(
    overlay: GraphicMultiOverlay,
    context: Context,
    private val barcode: Barcode?,
    private val allBarcodes: List<com.google.mlkit.vision.barcode.common.Barcode>
) : GraphicMultiOverlay.Graphic(overlay) {
    /**
     * Corner array that draw traces and the animator overwrites in place. When it is null, draw
     * closes and paints an empty path.
     */
    private var currentCornerPoints: Array<Point?>? = null
    private var fillPaint: Paint = Paint()
    private var strokePaint: Paint = Paint()

    companion object {
        private const val STROKE_WIDTH = 10.0f
        private const val ANIMATION_DURATION = 100L
    }

    init {
        currentCornerPoints = barcode?.cornerPoints

        val heightCutOffHeight = overlay.layoutParams.height

        fillPaint.setColor(context.resolveColor(R.color.cyan_fill))
        fillPaint.style = Paint.Style.FILL

        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = STROKE_WIDTH
        strokePaint.setColor(context.resolveColor(R.color.cyan_stroke))
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND

        // The animation starts only when the barcode has corners and a matching ML Kit barcode is
        // found. Otherwise the starting corners are drawn unchanged.
        getNewCornerPoints()?.let {
            currentCornerPoints?.let { oldPoints ->
                objectAnimator(
                    oldPoints,
                    it
                )
            }
        }
    }

    /**
     * Animate from the old corner points to the new corner points.
     */

    private fun objectAnimator(oldPoints: Array<Point?>, points: Array<Point?>) {
        val animator = ValueAnimator.ofFloat(0F, 1F)
        animator.setDuration(ANIMATION_DURATION)
        animator.interpolator = LinearInterpolator()

        // Indices 0 to 3 are read as top-left, top-right, bottom-right and bottom-left. Both
        // arrays need four non-null points here, or the !! throws.
        val oldTL = PointF(oldPoints[0]!!.x.toFloat(), oldPoints[0]!!.y.toFloat())
        val oldTR = PointF(oldPoints[1]!!.x.toFloat(), oldPoints[1]!!.y.toFloat())
        val oldBR = PointF(oldPoints[2]!!.x.toFloat(), oldPoints[2]!!.y.toFloat())
        val oldBL = PointF(oldPoints[3]!!.x.toFloat(), oldPoints[3]!!.y.toFloat())

        val newTL = PointF(points[0]!!.x.toFloat(), points[0]!!.y.toFloat())
        val newTR = PointF(points[1]!!.x.toFloat(), points[1]!!.y.toFloat())
        val newBR = PointF(points[2]!!.x.toFloat(), points[2]!!.y.toFloat())
        val newBL = PointF(points[3]!!.x.toFloat(), points[3]!!.y.toFloat())

        animator.addUpdateListener { animation ->
            val position = animation.animatedFraction
            // Each corner moves linearly from its old to its new position. For example, old x 100,
            // new x 200 and fraction 0.25 give x 125.
            val curTL = PointF(
                oldTL.x + (newTL.x - oldTL.x) * position,
                oldTL.y + (newTL.y - oldTL.y) * position
            )
            val curTR = PointF(
                oldTR.x + (newTR.x - oldTR.x) * position,
                oldTR.y + (newTR.y - oldTR.y) * position
            )
            val curBR = PointF(
                oldBR.x + (newBR.x - oldBR.x) * position,
                oldBR.y + (newBR.y - oldBR.y) * position
            )
            val curBL = PointF(
                oldBL.x + (newBL.x - oldBL.x) * position,
                oldBL.y + (newBL.y - oldBL.y) * position
            )

            // Replace the values in the current corner points with the interpolated points.
            currentCornerPoints?.let {
                // toInt truncates toward zero, so 125.9 is stored as 125.
                it[0] = Point(curTL.x.toInt(), curTL.y.toInt())
                it[1] = Point(curTR.x.toInt(), curTR.y.toInt())
                it[2] = Point(curBR.x.toInt(), curBR.y.toInt())
                it[3] = Point(curBL.x.toInt(), curBL.y.toInt())
            }

            // Called on every tick, so the corners written just above are the ones the next draw
            // uses.
            postInvalidate()
        }
        animator.start()
    }

    /**
     * Returns the corner points of the first ML Kit barcode whose raw value matches this barcode.
     */

    private fun getNewCornerPoints(): Array<Point?>? {
        // Linear scan in list order, so with duplicate raw values the first match wins. If barcode
        // is null, its raw value is null and matches any ML Kit barcode without a raw value.
        for (mlKitBarcode in allBarcodes) {
            if (barcode?.rawValue == mlKitBarcode.rawValue) {
                return mlKitBarcode.cornerPoints
            }
        }
        return null
    }

    override fun draw(canvas: Canvas) {

        val path = Path()

        if (currentCornerPoints != null) {

            // The first point starts the path and each later point adds a line. close then joins
            // the last point back to the first, so four points give a closed quadrilateral.
            for (i in 0..(currentCornerPoints!!.size - 1)) {

                if (i == 0) {
                    path.moveTo(
                        currentCornerPoints!![i]!!.x.toFloat(),
                        currentCornerPoints!![i]!!.y.toFloat()
                    )
                } else {
                    path.lineTo(
                        currentCornerPoints!![i]!!.x.toFloat(),
                        currentCornerPoints!![i]!!.y.toFloat()
                    )
                }
            }
        }

        path.close()

        // The fill is painted before the stroke, so the round-joined outline sits on top of it.
        canvas.drawPath(path, fillPaint)

        canvas.drawPath(path, strokePaint)

        postInvalidate()
    }
}
