/*
 * Draws an animated quadrilateral over the camera preview, with a stroked outline and a
 * translucent fill, that glides from the last detected corners to the newest ones. startAnimating
 * runs an endless 200 ms ValueAnimator. At each cycle boundary the listener moves the current
 * corners into the previous set and loads fresh corners from ImageManager.getPreviewPoint. Each
 * frame invalidates the drawable, so draw places every corner between its two positions by the
 * animated fraction. Once ImageManager.captureStatus reaches TAKE_PICTURE or later, updates and
 * redraws stop and the outline stays frozen; clear stops the cycle and resets all corners.
 */
package de.dalrerex.sdk.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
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

@Suppress("DEPRECATION")
class CameraPathDrawable : Drawable() {

    /**
     * Rebuilt from scratch in every draw call, so it never keeps segments from earlier frames.
     */
    private val outlinePath = Path()
    private val scratchPath = Path()
    private val strokePaint = Paint()
    private val fillPaint = Paint()
    /**
     * Created on the first startAnimating and reused afterwards; while it is null, draw paints
     * nothing.
     */
    private var animator: ValueAnimator? = null

    /**
     * Corners where the current animation cycle starts; draw moves each one toward the matching
     * corner0..corner3 as the animated value goes from 0 to 1.
     */
    private var previousCorner0 = Point(0, 0)
    private var previousCorner1 = Point(0, 0)
    private var previousCorner2 = Point(0, 0)
    private var previousCorner3 = Point(0, 0)

    /**
     * Target corners for the current cycle, loaded from ImageManager.getPreviewPoint by
     * updatePoints at each cycle start.
     */
    private var corner0 = Point(0, 0)
    private var corner1 = Point(0, 0)
    private var corner2 = Point(0, 0)
    private var corner3 = Point(0, 0)

    /**
     * stopped blocks updatePoints and the listener restarts after clear; running makes a second
     * startAnimating return early while a cycle is active.
     */
    private var stopped = false
    private var running = false

    /**
     * Distance already covered toward each target corner in the current frame, recomputed in draw
     * as animatedValue times the absolute gap.
     */
    var deltaX0 = 0f
    var deltaY0 = 0f
    var deltaX1 = 0f
    var deltaY1 = 0f
    var deltaX2 = 0f
    var deltaY2 = 0f
    var deltaX3 = 0f

    /**
     * Interpolated corner positions of the latest frame, in the same coordinates as the preview
     * points.
     */
    private var animatedX1 = 0f
    private var animatedY1 = 0f
    private var animatedX2 = 0f
    private var animatedY2 = 0f
    private var animatedX3 = 0f
    private var animatedY3 = 0f

    /**
     * Resolved once per instance from the scanner theme's dalrerex_colorScanPolygon attribute, so
     * DalrerexSDK.context and the scanner configuration must be set before this drawable is
     * created.
     */
    internal var strokeColor = run {
        val typedValue = TypedValue()
        ContextThemeWrapper(
            DalrerexSDK.context, ActivityDalrerex.documentScannerConfiguration.theme
        ).theme.resolveAttribute(R.attr.dalrerex_colorScanPolygon, typedValue, true)
        // the raw attribute data is the colour itself when it is not a resource reference
        if (typedValue.resourceId != 0) ContextCompat.getColor(DalrerexSDK.context, typedValue.resourceId)
        else typedValue.data
    }

    init {
        strokePaint.apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = strokeColor
            // Stroke width is 4 dp converted to pixels, so the outline looks the same on any
            // screen density.
            strokeWidth = Helper.dpToPx(4).toFloat()
        }

        fillPaint.apply {
            style = Paint.Style.FILL
            color = strokeColor
            // Alpha 90 of 255, about 35 percent opaque, so the preview stays visible through the
            // filled area.
            alpha = 90
        }
    }

    /**
     * updatePoints runs before the first start so the first cycle already has targets to move
     * toward.
     */
    fun startAnimating() {
        if (running) {
            return
        }
        running = true
        stopped = false

        try {
            updatePoints()

            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    setFloatValues(0f, 1f)
                    duration = 200
                    // With infinite repeats, onAnimationRepeat is where each new cycle loads its
                    // corners; onAnimationEnd only fires when the animator is cancelled or ended.
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener { onAnimationUpdate(this@CameraPathDrawable, it) }

                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationRepeat(animation: Animator) {
                            // Ordinals follow CaptureStatus declaration order, so this stops
                            // refreshing corners at TAKE_PICTURE and every later stage, keeping
                            // the last polygon in place during capture.
                            if (ImageManager.captureStatus.ordinal >= ImageManager.CaptureStatus.TAKE_PICTURE.ordinal) {
                                return
                            }
                            if (!stopped) {
                                updatePoints()
                            }
                        }

                        // Restarts the animator after an outside end or cancel, unless clear has
                        // set stopped first or capture has begun.
                        override fun onAnimationEnd(animation: Animator) {
                            if (ImageManager.captureStatus.ordinal >= ImageManager.CaptureStatus.TAKE_PICTURE.ordinal) {
                                return
                            }
                            if (!stopped) {
                                updatePoints()
                                animator?.start()
                            }
                        }
                    })
                }
            }

            animator!!.start()
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable startAnimating: ", e)
        }
    }

    fun clear() {
        // stopped is set before cancel because cancel triggers onAnimationEnd, which would
        // otherwise load new points and restart the animator.
        stopped = true

        try {
            if (animator != null) {
                animator!!.cancel()
            }
            clearPoints()
            invalidateSelf()
            // Reset only after the steps above succeed; if one throws, running stays true and
            // startAnimating keeps returning early.
            running = false
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clear: ", e)
        }
    }

    private fun clearPoints() {
        try {
            previousCorner0 = Point(0, 0)
            previousCorner1 = Point(0, 0)
            previousCorner2 = Point(0, 0)
            previousCorner3 = Point(0, 0)

            corner0 = Point(0, 0)
            corner1 = Point(0, 0)
            corner2 = Point(0, 0)
            corner3 = Point(0, 0)
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clearPoints: ", e)
        }
    }

    /**
     * Each cycle starts where the previous one was heading, because the old targets become the
     * start corners before new targets are fetched. Does nothing after clear.
     */
    private fun updatePoints() {
        if (stopped) {
            return
        }

        previousCorner0 = corner0
        previousCorner1 = corner1
        previousCorner2 = corner2
        previousCorner3 = corner3

        corner0 = ImageManager.getPreviewPoint(0)
        corner1 = ImageManager.getPreviewPoint(1)
        corner2 = ImageManager.getPreviewPoint(2)
        corner3 = ImageManager.getPreviewPoint(3)
    }

    override fun draw(canvas: Canvas) {
        if (animator == null) {
            return
        }

        try {
            // the polygon is only visible when both current and previous corners are known
            if ((!Helper.pointIsEmpty(corner0) || !Helper.pointIsEmpty(corner1) || !Helper.pointIsEmpty(
                    corner2
                ) || !Helper.pointIsEmpty(corner3))
                && (!Helper.pointIsEmpty(previousCorner0) || !Helper.pointIsEmpty(
                    previousCorner1
                ) || !Helper.pointIsEmpty(previousCorner2) || !Helper.pointIsEmpty(
                    previousCorner3
                ))
            ) {
                // One non-empty corner in each set is enough to show the outline; otherwise both
                // paints become transparent and the path is still built but not seen.
                strokePaint.color = strokeColor
                fillPaint.color = strokeColor
                // setColor also replaces the alpha, so the fill alpha has to be applied again
                // after the colour.
                fillPaint.alpha = 90
            } else {
                strokePaint.color = Color.TRANSPARENT
                fillPaint.color = Color.TRANSPARENT
            }

            outlinePath.reset()
            scratchPath.reset()

            // Fraction of the current 200 ms cycle: 0 at the start corners, 1 at the targets.
            val animatedValue: Float = animator!!.animatedValue as Float
            deltaX1 = animatedValue * abs(corner1.x - previousCorner1.x)
            deltaY1 = animatedValue * abs(corner1.y - previousCorner1.y)
            deltaX0 = animatedValue * abs(corner0.x - previousCorner0.x)
            deltaY0 = animatedValue * abs(corner0.y - previousCorner0.y)
            deltaX2 = animatedValue * abs(corner2.x - previousCorner2.x)
            deltaY2 = animatedValue * abs(corner2.y - previousCorner2.y)
            deltaX3 = animatedValue * abs(corner3.x - previousCorner3.x)
            val deltaY3 = animatedValue * abs(corner3.y - previousCorner3.y)

            // Steps from the start coordinate toward the target by the covered distance; for
            // example start x 100, target x 60 and value 0.5 give delta 20, and since 100 is not
            // below 60, x becomes 80.
            animatedX1 = if (previousCorner1.x < corner1.x) {
                previousCorner1.x + deltaX1
            } else {
                previousCorner1.x - deltaX1
            }

            animatedY1 = if (previousCorner1.y < corner1.y) {
                previousCorner1.y + deltaY1
            } else {
                previousCorner1.y - deltaY1
            }

            val animatedX0 = if (previousCorner0.x < corner0.x) {
                previousCorner0.x + deltaX0
            } else {
                previousCorner0.x - deltaX0
            }

            val animatedY0 = if (previousCorner0.y < corner0.y) {
                previousCorner0.y + deltaY0
            } else {
                previousCorner0.y - deltaY0
            }

            animatedX2 = if (previousCorner2.x < corner2.x) {
                previousCorner2.x + deltaX2
            } else {
                previousCorner2.x - deltaX2
            }

            animatedY2 = if (previousCorner2.y < corner2.y) {
                previousCorner2.y + deltaY2
            } else {
                previousCorner2.y - deltaY2
            }

            animatedX3 = if (previousCorner3.x < corner3.x) {
                previousCorner3.x + deltaX3
            } else {
                previousCorner3.x - deltaX3
            }

            animatedY3 = if (previousCorner3.y < corner3.y) {
                previousCorner3.y + deltaY3
            } else {
                previousCorner3.y - deltaY3
            }

            // Corners are joined in index order 0 to 3 and closed back to 0; stroke and fill use
            // the same path.
            outlinePath.moveTo(animatedX0, animatedY0)
            outlinePath.lineTo(animatedX1, animatedY1)
            outlinePath.lineTo(animatedX2, animatedY2)
            outlinePath.lineTo(animatedX3, animatedY3)
            outlinePath.close()
            canvas.drawPath(outlinePath, strokePaint)
            canvas.drawPath(outlinePath, fillPaint)
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable draw: ", e)
        }
    }

    /**
     * Alpha requested from outside is ignored; the paints keep their own colour and alpha.
     */
    override fun setAlpha(alpha: Int) {
        // Leave it empty
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Leave it empty
    }

    @Deprecated(
        "Deprecated in Java",
        ReplaceWith("PixelFormat.TRANSLUCENT", "android.graphics.PixelFormat")
    )
    /**
     * Reported as translucent because the fill is partly transparent and both paints can be fully
     * transparent.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Redraws on every animation frame until capture begins; after that no invalidation happens
     * and the last drawn frame stays.
     */
    private fun onAnimationUpdate(
        cameraPathDrawable: CameraPathDrawable, valueAnimator: ValueAnimator
    ) {
        try {
            if (ImageManager.captureStatus.ordinal >= ImageManager.CaptureStatus.TAKE_PICTURE.ordinal) {
                return
            }
            cameraPathDrawable.invalidateSelf()
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable onAnimationUpdate: ", e)
        }
    }
}
