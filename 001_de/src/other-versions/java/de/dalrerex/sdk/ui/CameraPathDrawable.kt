/*
 * Draws an outlined, translucent quadrilateral whose four corners glide from their previous
 * positions to the latest ones returned by ImageManager.getPoint(0..3). startAnimating builds a
 * repeating 0-to-1 ValueAnimator of 200 ms. Each repeat calls advancePoints, which moves the
 * current corners into the previous slots and fetches new ones. Each update invalidates the
 * drawable, so draw can interpolate between the two sets using the animated fraction. clear
 * cancels the animator and zeroes all corners, and a later startAnimating can begin again;
 * fetching and redrawing are skipped while ImageManager.isBusy() returns true.
 */
package de.dalrerex.sdk.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import de.dalrerex.sdk.DalrerexSDK
import kotlin.math.abs

class CameraPathDrawable : Drawable() {
    /**
     * outlinePath is rebuilt on every draw; tempPath is only reset there.
     */
    val outlinePath = Path()
    val tempPath = Path()
    val strokePaint: Paint
    val fillPaint: Paint
    val color: Int

    /**
     * Created by the first startAnimating and reused afterwards; draw returns at once while it is
     * null.
     */
    var animator: ValueAnimator? = null

    /**
     * Corners at the start of the current 200 ms step; after advancePoints they refer to the same
     * Point objects the current corners held before.
     */
    var previousPoint0 = Point(0, 0)
    var previousPoint1 = Point(0, 0)
    var previousPoint2 = Point(0, 0)
    var previousPoint3 = Point(0, 0)

    /**
     * Target corners of the current step, as returned by ImageManager.getPoint.
     */
    var currentPoint0 = Point(0, 0)
    var currentPoint1 = Point(0, 0)
    var currentPoint2 = Point(0, 0)
    var currentPoint3 = Point(0, 0)

    /**
     * stopped keeps advancePoints and the animator listeners from advancing or restarting; running
     * makes startAnimating a no-op until clear resets it.
     */
    var stopped = false
    var running = false

    /**
     * Per-corner distance covered so far in the current step, recomputed in draw as progress times
     * |current minus previous|.
     */
    var deltaX1 = 0f
    var deltaY1 = 0f
    var deltaX0 = 0f
    var deltaY0 = 0f
    var deltaX2 = 0f
    var deltaY2 = 0f
    var deltaX3 = 0f

    var corner1X = 0f
    var corner1Y = 0f

    var corner2X = 0f
    var corner2Y = 0f

    var corner3X = 0f
    var corner3Y = 0f

    init {
        val constructionContext = ContextThemeWrapper(
            DalrerexSDK.context,
            ActivityDalrerex.documentScannerConfiguration.theme
        )
        val typedValue = TypedValue()
        val theme = constructionContext.theme
        theme.resolveAttribute(R.attr.dalrerex_colorScanPolygon, typedValue, true)
        // A theme attribute may reference a colour resource (non-zero resourceId, resolved through
        // ContextCompat) or hold a literal colour in data, so both cases are handled.
        color = if (typedValue.resourceId != 0) ContextCompat.getColor(DalrerexSDK.context, typedValue.resourceId) else typedValue.data

        strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.isAntiAlias = true
        strokePaint.color = color
        strokePaint.strokeWidth = Helper.dpToPx(4).toFloat()

        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = color
        // An alpha of 90 out of 255 makes the fill about 35% opaque, so what lies beneath stays
        // visible.
        fillPaint.alpha = 90
    }

    private fun onAnimationUpdate(animation: ValueAnimator) {
        try {
            // Redraws are skipped while the image manager reports busy; exceptions are only
            // logged, so a failure does not escape the animator callback.
            if (!ImageManager.isBusy())
                invalidateSelf()

        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable onAnimationUpdate: ", e)
        }
    }

    fun startAnimating() {
        // Repeated calls while running return at once, so the animator is started only once per
        // run.
        if (running) {
            return
        }

        running = true
        stopped = false

        try {
            // Fetches the first targets before starting, so the first step animates from the old
            // corners (all zero after clear) to the fresh ones.
            advancePoints()

            var animatorValue = animator
            if (animatorValue == null) {
                animatorValue = ValueAnimator.ofFloat(0f, 1f)
                animator = animatorValue

                // With INFINITE repeats the animator never ends by itself: onAnimationRepeat
                // fetches new targets every 200 ms, and onAnimationEnd runs only after cancel or
                // end, where stopped decides whether to advance and restart.
                animatorValue.setFloatValues(0f, 1f)
                animatorValue.duration = 200
                animatorValue.repeatCount = ValueAnimator.INFINITE
                animatorValue.addUpdateListener { onAnimationUpdate(it) }
                animatorValue.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (ImageManager.isBusy()) {
                            return
                        }

                        if (!stopped) {
                            advancePoints()
                            animator?.start()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                        if (ImageManager.isBusy()) {
                            return
                        }

                        if (!stopped) {
                            advancePoints()
                        }
                    }
                })
            }
            animator?.start()

        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable startAnimating: ", e)
        }
    }

    fun clear() {
        // stopped is set before cancel because cancel triggers onAnimationEnd; with stopped
        // already true, that listener neither advances nor restarts the animator.
        stopped = true
        try {
            animator?.cancel()
            clearPoints()
            invalidateSelf()
            running = false
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clear: ", e)
        }
    }

    override fun draw(canvas: Canvas) {
        if (animator == null) {
            return
        }

        try {
            val emptyPoint0 = Helper.pointIsEmpty(currentPoint0)
            val emptyPoint1 = Helper.pointIsEmpty(currentPoint1)
            val emptyPoint2 = Helper.pointIsEmpty(currentPoint2)
            val emptyPoint3 = Helper.pointIsEmpty(currentPoint3)

            // The theme colour is used only when at least one current corner and at least one
            // previous corner are non-empty by Helper.pointIsEmpty; otherwise both paints turn
            // fully transparent, so nothing shows right after clear.
            val emptyCurrentPoints = emptyPoint0 && emptyPoint1 && emptyPoint2 && emptyPoint3

            val fullPreviousPoints = !(Helper.pointIsEmpty(previousPoint0) &&
                    Helper.pointIsEmpty(previousPoint1) &&
                    Helper.pointIsEmpty(previousPoint2) &&
                    Helper.pointIsEmpty(previousPoint3))

            val transparent = 0

            if (!emptyCurrentPoints && fullPreviousPoints) {
                strokePaint.color = color
                // setColor also replaces the alpha, so the fill alpha of 90 must be applied again
                // after it.
                fillPaint.color = color
                fillPaint.alpha = 90
            } else {
                strokePaint.color = transparent
                fillPaint.color = transparent
            }

            outlinePath.reset()
            tempPath.reset()

            // Fraction of the current 200 ms step, from 0 to 1.
            val progress = animator!!.animatedValue as Float

            deltaX1 = progress * abs(currentPoint1.x - previousPoint1.x)
            deltaY1 = progress * abs(currentPoint1.y - previousPoint1.y)

            deltaX0 = progress * abs(currentPoint0.x - previousPoint0.x)
            deltaY0 = progress * abs(currentPoint0.y - previousPoint0.y)

            deltaX2 = progress * abs(currentPoint2.x - previousPoint2.x)
            deltaY2 = progress * abs(currentPoint2.y - previousPoint2.y)

            deltaX3 = progress * abs(currentPoint3.x - previousPoint3.x)
            val deltaY3 = progress * abs(currentPoint3.y - previousPoint3.y)


            val p1x = previousPoint1.x
            val c1x = currentPoint1.x
            // The corner moves from previous toward current in whichever direction applies. For
            // example, previous x 100, current x 140 and progress 0.5 give a delta of 20 and a
            // result of 120; previous 140 and current 100 give 140 minus 20, also 120. Equal
            // values take the else branch with a delta of 0.
            corner1X = if (p1x < c1x) {
                p1x + deltaX1
            } else {
                p1x - deltaX1
            }

            val p1y = previousPoint1.y
            val c1y = currentPoint1.y
            corner1Y = if (p1y < c1y) {
                p1y + deltaY1
            } else {
                p1y - deltaY1
            }


            val p0x = previousPoint0.x
            val c0x = currentPoint0.x
            val corner0X = if (p0x < c0x) {
                p0x + deltaX0
            } else {
                p0x - deltaX0
            }


            val p0y = previousPoint0.y
            val c0y = currentPoint0.y
            val corner0Y = if (p0y < c0y) {
                p0y + deltaY0
            } else {
                p0y - deltaY0
            }


            val p2x = previousPoint2.x
            val c2x = currentPoint2.x
            corner2X = if (p2x < c2x) {
                p2x + deltaX2
            } else {
                p2x - deltaX2
            }

            val p2y = previousPoint2.y
            val c2y = currentPoint2.y
            corner2Y = if (p2y < c2y) {
                p2y + deltaY2
            } else {
                p2y - deltaY2
            }


            val p3x = previousPoint3.x
            val c3x = currentPoint3.x
            corner3X = if (p3x < c3x) {
                p3x + deltaX3
            } else {
                p3x - deltaX3
            }

            val p3y = previousPoint3.y
            val c3y = currentPoint3.y
            corner3Y = if (p3y < c3y) {
                p3y + deltaY3
            } else {
                p3y - deltaY3
            }

            // Corners are joined in index order 0, 1, 2, 3 and closed, so the order of
            // ImageManager's points decides whether the outline is a simple quadrilateral.
            outlinePath.moveTo(corner0X, corner0Y)
            outlinePath.lineTo(corner1X, corner1Y)
            outlinePath.lineTo(corner2X, corner2Y)
            outlinePath.lineTo(corner3X, corner3Y)
            outlinePath.close()

            // Stroke and fill share the path; the outline is painted first and the translucent
            // fill on top of it.
            canvas.drawPath(outlinePath, strokePaint)
            canvas.drawPath(outlinePath, fillPaint)
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable draw: ", e)
        }
    }

    /**
     * Alpha and colour filters set by the host are ignored; visibility is controlled only through
     * the paint colours chosen in draw.
     */
    override fun setAlpha(alpha: Int) {
        // Do nothing
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Do nothing
    }

    /**
     * Reported as translucent because the fill is partly transparent and both paints can be fully
     * transparent.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * New Point objects are assigned instead of mutating the old ones, because previous and
     * current can share instances after advancePoints.
     */
    fun clearPoints() {
        try {
            previousPoint0 = Point(0, 0)
            previousPoint1 = Point(0, 0)
            previousPoint2 = Point(0, 0)
            previousPoint3 = Point(0, 0)

            currentPoint0 = Point(0, 0)
            currentPoint1 = Point(0, 0)
            currentPoint2 = Point(0, 0)
            currentPoint3 = Point(0, 0)
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clearPoints: ", e)
        }
    }

    fun advancePoints() {
        // After clear, no new points are fetched until startAnimating resets stopped.
        if (stopped) {
            return
        }
        previousPoint0 = currentPoint0
        previousPoint1 = currentPoint1
        previousPoint2 = currentPoint2
        previousPoint3 = currentPoint3

        currentPoint0 = ImageManager.getPoint(0)
        currentPoint1 = ImageManager.getPoint(1)
        currentPoint2 = ImageManager.getPoint(2)
        currentPoint3 = ImageManager.getPoint(3)
    }
}
