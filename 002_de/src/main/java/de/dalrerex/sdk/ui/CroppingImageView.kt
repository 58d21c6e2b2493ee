/*
 * Shows a page bitmap scaled to fit the view, with a four-corner crop outline the user can drag.
 * While a drag is in progress, a magnified view of the image at twice the scale is drawn.
 * loadImageAsync hands the bitmap to setImageBitmap, which records the bitmap's intrinsic size and
 * installs the touch listener. setFrame then derives the fit scale and the image matrix, and the
 * first onDraw seeds the crop rectangle and the corners through initializeCropArea. Touches choose
 * either the nearest corner or the nearest edge midpoint. moveSelectedPoint moves the corners, and
 * updateEdgePoints recomputes the midpoints. setFrame must run before that first onDraw, because
 * initializeCropArea reads imageScale and viewWidth.
 */
package de.dalrerex.sdk.ui

import CyvaBex.barcode.ExceptionLogger
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import de.dalrerex.sdk.DalrerexSDK
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Implements its own OnTouchListener, and attaches it to itself once a drawable exists.
 * cornerPoints and edgePoints are in view pixels and include the padding.
 */
internal class CroppingImageView(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs), View.OnTouchListener {

    /**
     * Bounds of the rectangle the scaled image covers in the view, set once by initializeCropArea.
     * Touches and dragged corners are clamped to it.
     */
    private var cropTop: Float = 0.0F
    private var cropBottom: Float = 0.0F
    private var cropLeft: Float = 0.0F
    private var cropRight: Float = 0.0F

    /**
     * Last touch position, clamped to the crop bounds; drawMagnifier reads it.
     */
    private var touchX: Float = 0.0F
    private var touchY: Float = 0.0F
    /**
     * True from ACTION_DOWN until ACTION_UP; onDraw draws the magnifier only while it is set.
     */
    private var isDragging: Boolean = false

    /**
     * Holds four corners once initialized, in the order top-right, bottom-right, bottom-left,
     * top-left, as resetCorners and initializeCropArea fill it.
     */
    val cornerPoints = ArrayList<PointF>()
    /**
     * Entry i is the midpoint of corner i and corner i+1, wrapping from 3 to 0. Entry 0 is the
     * right edge, 1 the bottom, 2 the left and 3 the top.
     */
    val edgePoints = ArrayList<PointF>()

    /**
     * Radius of every corner and edge handle drawn by drawCropShape.
     */
    private val handleRadius: Float = Helper.dpToPx(10).toFloat()

    companion object {
        // The default color comes from the scan polygon theme attribute, resolved on the SDK
        // context wrapped in the configured theme. A configured colorScanPolygon replaces that
        // default, and it is resolved against the context passed in.
        private fun createCirclePaint(context: Context): Paint {
            val paint = Paint()
            paint.isAntiAlias = true

            // default color from the theme's scan polygon attribute
            val typedValue = TypedValue()
            ContextThemeWrapper(
                DalrerexSDK.context,
                ActivityDalrerex.documentScannerConfiguration.theme
            ).theme.resolveAttribute(R.attr.dalrerex_colorScanPolygon, typedValue, true)
            // A nonzero resourceId means the attribute points at a color resource; otherwise
            // typedValue.data holds the color value itself.
            paint.color = if (typedValue.resourceId != 0) ContextCompat.getColor(
                DalrerexSDK.context,
                typedValue.resourceId
            ) else typedValue.data

            // overwrite default values with custom values from DocumentScannerConfiguration
            val colorScanPolygon = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorScanPolygon
            if (colorScanPolygon != null) {
                paint.color = context.resolveThemeColor(colorScanPolygon)
            }

            paint.strokeWidth = Helper.dpToPx(2).toFloat()
            return paint
        }

        // Reads view.circlePaint, so building this paint forces the lazy circlePaint to be created
        // first.
        private fun createMagLinePaint(view: CroppingImageView): Paint {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = view.circlePaint.color
            paint.strokeWidth = Helper.dpToPx(3).toFloat()
            return paint
        }

        // Same color as the handles, but with alpha 60 of 255, so the image stays visible through
        // the filled quadrilateral.
        private fun createFillPaint(view: CroppingImageView): Paint {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = view.circlePaint.color
            paint.alpha = 60
            return paint
        }

        // Goes through the overridden setImageBitmap, so the image size is recorded and the touch
        // listener is attached.
        private fun setBitmapOnView(view: CroppingImageView, bitmap: Bitmap?) {
            view.setImageBitmap(bitmap)
        }

        // Computes how far one corner must move when the edge whose handle is centerPoint is
        // dragged by drag along y. The result is added to the corner at point1, and point2 is the
        // far end of that corner's other side. With swapCoordinates, x and y are exchanged on
        // input and output, so the vertical edges use the same math with drag along x. The y part
        // always contains drag. The correction runs along the line from point1 toward centerPoint,
        // with its sign flipped by where point2 lies and by the sign of drag. For example, with
        // point1 (0, 200), point2 (0, 0) and centerPoint (50, 200), alpha is 0, g is 0, and the
        // result is just (0, drag).
        private fun calculateCornerOffset(drag: Float,corner: PointF,farEnd: PointF,
                                 edgeHandle: PointF,swapCoordinates: Boolean): PointF {
            var point1 = corner
            var point2 = farEnd
            var centerPoint = edgeHandle
            // The three swaps exchange x and y, so that a vertical edge dragged along x uses the
            // same math as a horizontal edge dragged along y.
            if (swapCoordinates) {
                point1 = PointF(point1.y, point1.x)
            }
            if (swapCoordinates) {
                point2 = PointF(point2.y, point2.x)
            }
            if (swapCoordinates) {
                centerPoint = PointF(centerPoint.y, centerPoint.x)
            }
            var out1 = PointF()
            // Angle of the side from point1 to point2, measured from the y axis. Example: point1
            // (0, 200) and point2 (100, 0) give atan(100 / -200), about -0.46.
            var alpha =
                atan((point2.x - point1.x) / (point2.y - point1.y))

            //angle of cropPoint to Mouse from directly below
            val beta = atan((centerPoint.y - point1.y) / (centerPoint.x - point1.x))
            // Horizontal shift along that side for a vertical move of drag; with the angle above
            // and drag 20, g is -10.
            val g = tan(alpha) * drag
            var tempX = 0f
            // The two branches turn alpha into the triangle's interior angle. gamma is the third
            // angle, since the three angles sum to PI, and tempX follows from the law of sines.
            // For the example, alpha becomes about 1.11, beta is 0 with centerPoint (50, 200), and
            // tempX is 10.
            if (point1.x > point2.x || point2.y > point1.y) {
                alpha = (abs(alpha) + PI / 2).toFloat()
                val gamma = (PI - abs(alpha) - abs(beta)).toFloat()
                tempX = abs(sin(alpha) / sin(gamma) * g)
            } else {
                alpha = (PI / 2 - abs(alpha)).toFloat()
                val gamma = (PI - abs(alpha) - abs(beta)).toFloat()
                tempX = abs(sin(alpha) / sin(gamma) * g)
            }
            // Splits tempX along the direction toward centerPoint. In the example, out1 is (10, 0)
            // before the sign flips.
            out1.x = abs(tempX * cos(beta))
            out1.y = abs(tempX * sin(beta))
            // Each condition flips the whole vector. In the example only drag > 0 applies, giving
            // (-10, 0), and adding drag gives (-10, 20), which moves the corner along its side
            // toward point2.
            if (point1.x > point2.x) {
                out1.x = -out1.x
                out1.y = -out1.y
            }
            if (point2.y > point1.y) {
                out1.x = -out1.x
                out1.y = -out1.y
            }
            if (drag > 0) {
                out1.y = -out1.y
                out1.x = -out1.x
            }
            out1.y += drag
            // Undoes the input swap, so callers get the offset in real view axes.
            if (swapCoordinates) {
                out1 = PointF(out1.y, out1.x)
            }
            return out1
        }
    }

    /**
     * Built lazily, on first use, from the SDK theme and the scanner configuration.
     */
    private val circlePaint: Paint by lazy { createCirclePaint(context) }
    private val magLinePaint: Paint by lazy { createMagLinePaint(this) }
    private val fillPaint: Paint by lazy { createFillPaint(this) }

    /**
     * Set by the first onDraw, so initializeCropArea runs once per view instance.
     */
    private var initialized = false
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Size of the image in view pixels at imageScale, computed once; zero means not yet computed.
     */
    private var scaledWidth = 0
    private var scaledHeight = 0
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * Fit factor from bitmap pixels to view pixels, the smaller of the width and height ratios,
     * set in setFrame.
     */
    private var imageScale = 0f
    private val fitMatrix = Matrix()
    private val shaderMatrix = Matrix()
    /**
     * Radius of the magnifier circle; magnifierBorder is added to keep the circle inside the view
     * edges.
     */
    private val magnifierRadius = Helper.dpToPx(45).toFloat()
    private var magnifierX: Float = 0.0F
    /**
     * The magnifier has two horizontal positions, one near the left edge and one near the right
     * edge. Both share magnifierY, so the magnifier sits at the top.
     */
    private val magnifierLeftX: Float
    private var magnifierRightX: Float = 0.0F
    private val magnifierY: Float
    private val magnifierBorder = Helper.dpToPx(2).toFloat()

    /**
     * Empty view space beside the fitted image, in pixels. Half of it lies on each side, because
     * fitMatrix centers the image.
     */
    private var overflowX: Double = 0.0
    private var overflowY: Double = 0.0

    /**
     * selectedEdge is the edgePoints element the drag follows; updateEdgePoints points it at the
     * fresh element after each recompute.
     */
    private var selectedCorner = PointF(0F, 0F)
    private var selectedEdge = PointF(0F, 0F)
    /**
     * Indexes found by indexOf on ACTION_DOWN; -1 if the point was not found in the list.
     */
    private var edgeIndex = 0
    private var cornerIndex = 0
    /**
     * Chosen on ACTION_DOWN: true when the edge handle is at least as close as the nearest corner,
     * so the drag moves a whole edge.
     */
    private var isEdgeSnapped = false

    private val cropPath = Path()
    /**
     * Created on the first magnifier draw from the drawable's bitmap, then reused.
     */
    private var magnifierShader: BitmapShader? = null
    private val magnifierPaint = Paint()
    private var shaderOffsetX: Float = 0.0F
    private var shaderOffsetY: Float = 0.0F

    init {
        this.scaleType = ScaleType.MATRIX
        // The circle's center is its radius plus border from the top, so the ring just fits; the
        // left X reuses the same inset.
        magnifierY = magnifierRadius + magnifierBorder
        magnifierLeftX = magnifierY
    }

    /**
     * Calls the base setImageBitmap directly, so the override's size and listener updates are
     * skipped when the bitmap reference is dropped.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        super.setImageBitmap(null)
    }

    /**
     * Sets the corners to the full crop rectangle, then refreshes the edge midpoints.
     */
    fun resetCorners() {
        cornerPoints.clear()
        cornerPoints.add(PointF(cropRight, cropTop))
        cornerPoints.add(PointF(cropRight, cropBottom))
        cornerPoints.add(PointF(cropLeft, cropBottom))
        cornerPoints.add(PointF(cropLeft, cropTop))
        updateEdgePoints()
    }

    // corner points without the padding offset
    internal val pointsWithNoPadding: List<PointF>
        get() {
            // Reads indexes 0 to 3, so callers need four corners; with fewer, the indexing throws.
            val normalizedList = ArrayList<PointF>()
            for (i in 0..3) {
                normalizedList.add(
                    PointF(
                        cornerPoints[i].x - paddingLeft,
                        cornerPoints[i].y - paddingTop
                    )
                )
            }
            return normalizedList
        }

    /**
     * Fetches the bitmap on the calling thread, then posts the view update to the UI thread. The
     * context must be an Activity for the cast to succeed.
     */
    fun loadImageAsync(): Boolean {
        val bmp = ImageManager.getPageBitmap(1, 1500)
        if (bmp == null) {
            // Returns whatever Logger.error returns.
            return Logger.error("CroppingImageView getting bitmap failed")
        }
        (context as Activity).runOnUiThread({ setBitmapOnView(this, bmp) })
        return true
    }

    /**
     * The size and the listener are updated only when a drawable results; a null bitmap leaves
     * imageWidth and imageHeight as they were.
     */
    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        if (drawable != null) {
            imageWidth = drawable.intrinsicWidth
            imageHeight = drawable.intrinsicHeight
            this.setOnTouchListener(this)
        }
    }

    /**
     * Returns true for every event, so the view keeps receiving MOVE and UP events after DOWN.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null){
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                isDragging = true
                touchX = event.x
                touchY = event.y
                // Clamps the touch to the crop rectangle, so a dragged point cannot leave the
                // image area.
                if (touchX <= cropLeft) {
                    touchX = cropLeft
                }
                if (touchX >= cropRight) {
                    touchX = cropRight
                }
                if (touchY <= cropTop) {
                    touchY = cropTop
                }
                if (touchY >= cropBottom) {
                    touchY = cropBottom
                }

                moveSelectedPoint()
                invalidate()
            }
            MotionEvent.ACTION_DOWN -> {
                isDragging = true
                touchX = event.x
                touchY = event.y
                if (touchX <= cropLeft) {
                    touchX = cropLeft
                }
                if (touchX >= cropRight) {
                    touchX = cropRight
                }
                if (touchY <= cropTop) {
                    touchY = cropTop
                }
                if (touchY >= cropBottom) {
                    touchY = cropBottom
                }
                // Each getter returns an element of its list, so indexOf finds it. If two points
                // are equal, indexOf yields the first equal one.
                val closestCorner = closestCornerPoint
                selectedCorner = closestCorner
                cornerIndex = cornerPoints.indexOf(closestCorner)
                val closestEdge = closestEdgePoint
                selectedEdge = closestEdge
                edgeIndex = edgePoints.indexOf(closestEdge)

                val cornerDistanceX = closestCorner.x - touchX
                val cornerDistanceY = closestCorner.y - touchY
                val cornerDistance =
                    sqrt(cornerDistanceY * cornerDistanceY + cornerDistanceX * cornerDistanceX)

                val edgeDistanceX = closestEdge.x - touchX
                val edgeDistanceY = closestEdge.y - touchY
                val edgeDistance =
                    sqrt(edgeDistanceY * edgeDistanceY + edgeDistanceX * edgeDistanceX)
                // On a tie, the edge wins. For example, a corner and an edge both 10 px away
                // select the edge.
                isEdgeSnapped = edgeDistance <= cornerDistance

                moveSelectedPoint()
                invalidate()
            }
            // Only stops the magnifier; the corners stay where the last MOVE left them.
            MotionEvent.ACTION_UP -> {
                isDragging = false
                invalidate()
            }
        }

        return true
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // skip frames without width
        if (l == r) {
            // A zero-width frame returns early without calling the base setFrame, so the layout
            // values stay unchanged.
            return true
        }
        // Uses the absolute right coordinate r, so the right magnifier position sits one radius
        // plus border inside the view's right edge.
        magnifierRightX = r - magnifierRadius - magnifierBorder
        viewWidth = r - l - paddingLeft - paddingRight
        viewHeight = b - t - paddingTop - paddingBottom

        fitMatrix.reset()
        // Fits by width first, then switches to height if the scaled height would overflow.
        // Example: view 1000x1500 and image 2000x2000 give 0.5, and the height 1000 fits.
        imageScale = viewWidth.toFloat() / imageWidth
        if (imageScale * imageHeight > viewHeight)
            imageScale = viewHeight.toFloat() / imageHeight

        val imageRectangle = RectF(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        val screenRectangle = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        fitMatrix.setRectToRect(imageRectangle, screenRectangle, Matrix.ScaleToFit.CENTER)
        setImageMatrix(fitMatrix)
        ImageManager.setImageOffsets(viewWidth, viewHeight)

        // Same example: overflowX is 0 and overflowY is 500, so 250 px of empty space lies above
        // the image and 250 below.
        overflowX =
            abs(imageWidth * imageScale - viewWidth).toDouble()
        overflowY =
            abs(imageHeight * imageScale - viewHeight).toDouble()

        return super.setFrame(l, t, r, b)
    }

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
            // Deferred to draw time, so the layout sizes from setFrame are available.
            if (!initialized) {
                initializeCropArea()
                initialized = true
            }

            drawCropShape(canvas)
            if (isDragging) {
                drawMagnifier(canvas)
            }
        } catch (ex: Exception) {
            // Any exception during drawing is logged and the frame is otherwise abandoned, rather
            // than propagating.
            ExceptionLogger.logError("CroppingImageView OnDraw Exception: ", ex, Logger)
        }
    }


    /**
     * Puts the corners back to the full crop rectangle, in the same order as resetCorners, when
     * there are not exactly four; unlike resetCorners, it does not refresh edgePoints.
     */
    internal fun resetCornersIfUnset() {
        var resetCorners = cornerPoints.size != 4
        if (!resetCorners) {   // also reset when the first two corners both lie on the left image border
            resetCorners = ((cornerPoints[0].x.toInt() == paddingLeft + ImageManager.offsetX) && (cornerPoints[1].x.toInt() == paddingLeft + ImageManager.offsetX))
        }

        if (resetCorners) {
            cornerPoints.clear()
            cornerPoints.add(PointF(cropRight, cropTop))
            cornerPoints.add(PointF(cropRight, cropBottom))
            cornerPoints.add(PointF(cropLeft, cropBottom))
            cornerPoints.add(PointF(cropLeft, cropTop))
        }
    }

    /**
     * The first call with four corners appends four midpoints; later calls replace them in place.
     * Example: corners (300, 100) and (300, 500) give edge 0 at (300, 300).
     */
    internal fun updateEdgePoints() {
        if (cornerPoints.size != 4) {
            return
        }
        if (edgePoints.size != 4) {
            edgePoints.add(
                PointF(
                    (cornerPoints[0].x + cornerPoints[1].x) / 2,
                    (cornerPoints[0].y + cornerPoints[1].y) / 2
                )
            )
            edgePoints.add(
                PointF(
                    (cornerPoints[1].x + cornerPoints[2].x) / 2,
                    (cornerPoints[1].y + cornerPoints[2].y) / 2
                )
            )
            edgePoints.add(
                PointF(
                    (cornerPoints[2].x + cornerPoints[3].x) / 2,
                    (cornerPoints[2].y + cornerPoints[3].y) / 2
                )
            )
            edgePoints.add(
                PointF(
                    (cornerPoints[3].x + cornerPoints[0].x) / 2,
                    (cornerPoints[3].y + cornerPoints[0].y) / 2
                )
            )
            return
        }

        for (i in 0..3) {
            val j = if (i == 3) 0 else i + 1
            edgePoints[i] = PointF(
                (cornerPoints[i].x + cornerPoints[j].x) / 2,
                (cornerPoints[i].y + cornerPoints[j].y) / 2
            )
        }

        // Replaced entries are new PointF objects, so selectedEdge is pointed again at the current
        // midpoint of the dragged edge.
        if (edgeIndex != -1) {
            selectedEdge = edgePoints[edgeIndex]
        }
    }

    private fun initializeCropArea() {
        // Integer math centers the scaled image. Example: paddingLeft 0, viewWidth 1000 and
        // scaledWidth 800 give cropRight 900 and cropLeft 100.
        if (scaledWidth <= 0) {
            scaledWidth = (imageWidth * imageScale).toInt()
            scaledHeight = (imageHeight * imageScale).toInt()

            cropRight = (paddingLeft + (viewWidth + scaledWidth) / 2).toFloat()
            cropTop = (paddingTop + (viewHeight - scaledHeight) / 2).toFloat()
            cropLeft = cropRight - scaledWidth
            cropBottom = cropTop + scaledHeight
        }

        // Corners that already exist are kept, and only their midpoints are refreshed.
        if (cornerPoints.size > 0) {
            updateEdgePoints()
            return
        }

        val tlpF = ImageDetectionPoint()
        val trpF = ImageDetectionPoint()
        val brpF = ImageDetectionPoint()
        val blpF = ImageDetectionPoint()
        // Points are scaled by ImageManager's fit scale and offset, truncated to Int, and shifted
        // by padding below. This list is filled in tr, br, bl, tl order, as resetCorners fills it.
        val getCPResult = LibHelper.imageGetCornerPoints(-1, tlpF, trpF, brpF, blpF)

        tlpF.setValue(
            (tlpF.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
            (tlpF.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
        )
        trpF.setValue(
            (trpF.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
            (trpF.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
        )
        brpF.setValue(
            (brpF.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
            (brpF.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
        )
        blpF.setValue(
            (blpF.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
            (blpF.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
        )

        // A false result is only logged; the points are still used below, and resetCornersIfUnset
        // may then replace them.
        if (!getCPResult) {
            Logger.error("CroppingImageView imageGetCornerPointsScaledForCroppingImageView returned false")
        }

        // Padding is added so the corners are in the same view coordinates as touch events.
        cornerPoints.add(
            PointF(
                (paddingLeft + trpF.x).toFloat(),
                (paddingTop + trpF.y).toFloat()
            )
        )
        cornerPoints.add(
            PointF(
                (paddingLeft + brpF.x).toFloat(),
                (paddingTop + brpF.y).toFloat()
            )
        )
        cornerPoints.add(
            PointF(
                (paddingLeft + blpF.x).toFloat(),
                (paddingTop + blpF.y).toFloat()
            )
        )
        cornerPoints.add(
            PointF(
                (paddingLeft + tlpF.x).toFloat(),
                (paddingTop + tlpF.y).toFloat()
            )
        )

        resetCornersIfUnset()
        updateEdgePoints()
    }

    /**
     * Per index, draws the corner handle, the edge handle and the side to the next corner, each
     * only if that list has the entry. The path below reads all four corners.
     */
    private fun drawCropShape(canvas: Canvas?) {
        for (i in 0..3) {
            val j = if (i < 3) i + 1 else 0
            if (cornerPoints.size > i) {
                canvas?.drawCircle(
                    cornerPoints[i].x,
                    cornerPoints[i].y,
                    handleRadius,
                    circlePaint
                )
            }
            if (edgePoints.size > i) {
                canvas?.drawCircle(edgePoints[i].x, edgePoints[i].y, handleRadius, circlePaint)
            }
            if (cornerPoints.size > j) {
                canvas?.drawLine(
                    cornerPoints[i].x,
                    cornerPoints[i].y,
                    cornerPoints[j].x,
                    cornerPoints[j].y,
                    circlePaint
                )
            }
        }
        cropPath.reset()
        cropPath.moveTo(cornerPoints[0].x, cornerPoints[0].y)
        cropPath.lineTo(cornerPoints[1].x, cornerPoints[1].y)
        cropPath.lineTo(cornerPoints[2].x, cornerPoints[2].y)
        cropPath.lineTo(cornerPoints[3].x, cornerPoints[3].y)
        cropPath.close()

        // Fills the closed quadrilateral with the translucent fillPaint, over the outline drawn
        // above.
        canvas?.drawPath(cropPath, fillPaint)
    }

    private fun drawMagnifier(canvas: Canvas?) {
        shaderMatrix.reset()

        // The magnifier goes to the right position only when touch x and touch y are both below
        // half the crop rectangle's width and height; otherwise it goes to the left.
        magnifierX = if (touchX < (cropRight - cropLeft) / 2 && touchY < (cropBottom - cropTop) / 2)
            magnifierRightX
        else
            magnifierLeftX

        if (touchX <= cropLeft) {
            touchX = cropLeft
        }
        if (touchX >= cropRight) {
            touchX = cropRight
        }
        if (touchY <= cropTop) {
            touchY = cropTop
        }
        if (touchY >= cropBottom) {
            touchY = cropBottom
        }

        // An edge drag magnifies around the edge handle, a corner drag around the finger. View
        // coordinates become bitmap pixels by removing half the overflow and the padding, then
        // dividing by imageScale.
        if (isEdgeSnapped) {
            shaderOffsetX =
                -((selectedEdge.x - overflowX / 2 - paddingLeft) / imageScale - (magnifierX) / 2).toFloat()
            shaderOffsetY =
                -((selectedEdge.y - overflowY / 2 - paddingTop) / imageScale - (magnifierY) / 2).toFloat()
        } else {
            shaderOffsetX =
                -((touchX - overflowX / 2 - paddingLeft) / imageScale - (magnifierX) / 2).toFloat()
            shaderOffsetY =
                -((touchY - overflowY / 2 - paddingTop) / imageScale - (magnifierY) / 2).toFloat()
        }
        // The matrix maps a bitmap point p to 2 * (p + offset). Since the offset subtracts half
        // the magnifier center, the selected point lands at the circle's center.
        shaderMatrix.preTranslate(shaderOffsetX, shaderOffsetY)
        shaderMatrix.postScale(2f, 2f)

        // Created once from the drawable's bitmap, which must be a BitmapDrawable for the cast to
        // work; CLAMP repeats the edge pixels beyond the bitmap.
        if (magnifierShader == null) {
            magnifierShader = BitmapShader(
                (drawable as BitmapDrawable).bitmap,
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP
            )
            magnifierPaint.shader = magnifierShader
        }

        magnifierPaint.shader.setLocalMatrix(shaderMatrix)
        canvas?.drawCircle(magnifierX, magnifierY, magnifierRadius, magnifierPaint)
        // Crosshair arms reach half the radius on each side, marking the magnified point.
        canvas?.drawLine(
            magnifierX - magnifierRadius / 2,
            magnifierY,
            magnifierX + magnifierRadius / 2,
            magnifierY,
            magLinePaint
        )
        canvas?.drawLine(
            magnifierX,
            magnifierY - magnifierRadius / 2,
            magnifierX,
            magnifierY + magnifierRadius / 2,
            magLinePaint
        )
    }

    /**
     * Linear search with a strict <, so ties keep the lower index. With fewer than four corners,
     * it returns a new (0, 0) point that is not in the list.
     */
    private val closestCornerPoint: PointF
        get() {
            var closestIndex = 0
            var nearestPoint = PointF(0F, 0F)
            try {
                if (cornerPoints.size < 4) {
                    return nearestPoint
                }
                var closestDistance = java.lang.Float.MAX_VALUE
                for (index in 0..3) {
                    val distanceX: Float = cornerPoints[index].x - touchX
                    val distanceY: Float = cornerPoints[index].y - touchY
                    val currentDistance = sqrt(distanceY * distanceY + distanceX * distanceX)
                    if (currentDistance < closestDistance) {
                        closestDistance = currentDistance
                        closestIndex = index
                    }
                    nearestPoint = cornerPoints[closestIndex]
                }
                return nearestPoint
            } catch (ex: Exception) {
                ExceptionLogger.logError("CroppingImageView getClosestCornerPoint Exception: ", ex, Logger)
                return nearestPoint
            }
        }

    /**
     * Same search over the edge midpoints, but a touch above cropTop or below cropBottom returns
     * early with the (0, 0) placeholder.
     */
    private val closestEdgePoint: PointF
        get() {
            var closestIndex = 0
            var nearestPoint = PointF(0F, 0F)
            try {
                if (edgePoints.size < 4) {
                    return nearestPoint
                }
                var closestDistance = java.lang.Float.MAX_VALUE
                for (index in 0..3) {
                    val distanceX: Float = edgePoints[index].x - touchX
                    val distanceY: Float = edgePoints[index].y - touchY
                    val currentDistance = sqrt(distanceY * distanceY + distanceX * distanceX)
                    if (currentDistance < closestDistance) {
                        closestDistance = currentDistance
                        closestIndex = index
                    }
                    if ((touchY > cropBottom) ||
                            (touchY < cropTop)
                    ) {
                        return nearestPoint
                    }
                    nearestPoint = edgePoints[closestIndex]
                }
                return nearestPoint
            } catch (ex: Exception) {
                ExceptionLogger.logError("CroppingImageView getClosestEdgePoint Exception: ", ex, Logger)
                return nearestPoint
            }
        }


    /**
     * In corner mode the chosen corner jumps to the clamped touch. In edge mode both corners of
     * the dragged edge slide along their other sides by the touch's distance from the edge handle.
     */
    private fun moveSelectedPoint() {
        try {
            if (cornerPoints.size < 4) {
                return
            }
            if (!isEdgeSnapped) {
                val selectedPoint = PointF(touchX, touchY)
                selectedCorner = selectedPoint
                cornerPoints[cornerIndex] = selectedPoint
                updateEdgePoints()
                return
            }
            // Only the component across the edge is used: x for the vertical edges 0 and 2, and y
            // for the horizontal edges 1 and 3.
            var distY = touchY - selectedEdge.y
            var distX = touchX - selectedEdge.x
            val swapCoords: Boolean
            when (edgeIndex) {
                // Right edge: corner 0 slides along the top side toward corner 3, and corner 1
                // along the bottom side toward corner 2. The result is then clamped to the crop
                // bounds.
                0 -> {
                    swapCoords = true
                    var o = calculateCornerOffset(
                        distX,
                        cornerPoints[0], cornerPoints[3],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[0] = PointF(cornerPoints[0].x + o.x, cornerPoints[0].y + o.y)
                    o = calculateCornerOffset(
                        distX,
                        cornerPoints[1], cornerPoints[2],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[1] = PointF(cornerPoints[1].x + o.x, cornerPoints[1].y + o.y)
                    if (cornerPoints[0].x > cropRight) {
                        cornerPoints[0] = PointF(cropRight, cornerPoints[0].y)
                    }
                    if (cornerPoints[1].x > cropRight) {
                        cornerPoints[1] = PointF(cropRight, cornerPoints[1].y)
                    }
                    if (cornerPoints[0].y < cropTop) {
                        cornerPoints[0] = PointF(cornerPoints[0].x, cropTop)
                    }
                    if (cornerPoints[1].y > cropBottom) {
                        cornerPoints[1] = PointF(cornerPoints[1].x, cropBottom)
                    }
                }
                // Bottom edge: corner 2 slides toward corner 3 and corner 1 toward corner 0,
                // without swapping axes.
                1 -> {
                    swapCoords = false
                    var o = calculateCornerOffset(
                        distY,
                        cornerPoints[2], cornerPoints[3],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[2] = PointF(cornerPoints[2].x + o.x, cornerPoints[2].y + o.y)
                    o = calculateCornerOffset(
                        distY,
                        cornerPoints[1], cornerPoints[0],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[1] = PointF(cornerPoints[1].x + o.x, cornerPoints[1].y + o.y)
                    if (cornerPoints[1].x > cropRight) {
                        cornerPoints[1] = PointF(cropRight, cornerPoints[1].y)
                    }
                    if (cornerPoints[2].x < cropLeft) {
                        cornerPoints[2] = PointF(cropLeft, cornerPoints[2].y)
                    }
                    if (cornerPoints[1].y > cropBottom) {
                        cornerPoints[1] = PointF(cornerPoints[1].x, cropBottom)
                    }
                    if (cornerPoints[2].y > cropBottom) {
                        cornerPoints[2] = PointF(cornerPoints[2].x, cropBottom)
                    }
                }
                // Left edge: corner 3 slides toward corner 0 and corner 2 toward corner 1, with
                // the axes swapped for the horizontal drag.
                2 -> {
                    swapCoords = true
                    var o = calculateCornerOffset(
                        distX,
                        cornerPoints[3], cornerPoints[0],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[3] = PointF(cornerPoints[3].x + o.x, cornerPoints[3].y + o.y)
                    o = calculateCornerOffset(
                        distX,
                        cornerPoints[2], cornerPoints[1],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[2] = PointF(cornerPoints[2].x + o.x, cornerPoints[2].y + o.y)
                    if (cornerPoints[2].x < cropLeft) {
                        cornerPoints[2] = PointF(cropLeft, cornerPoints[2].y)
                    }
                    if (cornerPoints[3].x < cropLeft) {
                        cornerPoints[3] = PointF(cropLeft, cornerPoints[3].y)
                    }
                    if (cornerPoints[2].y > cropBottom) {
                        cornerPoints[2] = PointF(cornerPoints[2].x, cropBottom)
                    }
                    if (cornerPoints[3].y < cropTop) {
                        cornerPoints[3] = PointF(cornerPoints[3].x, cropTop)
                    }
                }
                // Top edge: corner 3 slides toward corner 2 and corner 0 toward corner 1. An
                // edgeIndex of -1 matches no branch, so only the midpoints are refreshed.
                3 -> {
                    swapCoords = false
                    var o = calculateCornerOffset(
                        distY,
                        cornerPoints[3], cornerPoints[2],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[3] = PointF(cornerPoints[3].x + o.x, cornerPoints[3].y + o.y)
                    o = calculateCornerOffset(
                        distY,
                        cornerPoints[0], cornerPoints[1],
                        selectedEdge, swapCoords
                    )
                    cornerPoints[0] = PointF(cornerPoints[0].x + o.x, cornerPoints[0].y + o.y)
                    if (cornerPoints[0].x > cropRight) {
                        cornerPoints[0] = PointF(cropRight, cornerPoints[0].y)
                    }
                    if (cornerPoints[3].x < cropLeft) {
                        cornerPoints[3] = PointF(cropLeft, cornerPoints[3].y)
                    }
                    if (cornerPoints[0].y < cropTop) {
                        cornerPoints[0] = PointF(cornerPoints[0].x, cropTop)
                    }
                    if (cornerPoints[3].y < cropTop) {
                        cornerPoints[3] = PointF(cornerPoints[3].x, cropTop)
                    }
                }
            }
            // Refreshes the midpoints and re-points selectedEdge, so the next MOVE measures from
            // the edge's new position.
            updateEdgePoints()
        } catch (ex: Exception) {
            ExceptionLogger.logError("CroppingImageView findNearestPoint Exception: ", ex, Logger)
        }
    }


}
