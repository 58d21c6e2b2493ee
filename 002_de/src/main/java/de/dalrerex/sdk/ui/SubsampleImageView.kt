/*
 * Shows one document page as a zoomable, subsampled image, with a centered indeterminate spinner
 * and a page-number label drawn over it, and changes pages with horizontal swipes. The
 * constructors build the three children and a gesture detector. onInterceptTouchEvent offers
 * single-pointer events to that detector, whose onFling launches goToPageCoroutine on the view's
 * MainScope, but only while the image sits at its minimum zoom. loadImage fetches the page bitmap
 * from ImageManager and hands it to applyImage on the UI thread. The label reads
 * LibHelper.imageNAktPage() and Document.pageCount() each time an update is posted.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.progressindicator.CircularProgressIndicator

import de.dalrerex.sdk.Document
import de.dalrerex.sdk.DalrerexSDK

import CyvaBex.barcode.ExceptionLogger
import CyvaBex.barcode.ExceptionMessageLogger

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.math.abs

class SubsampleImageView : FrameLayout, GestureDetector.OnGestureListener,
    SubsamplingScaleImageView.OnImageEventListener {

    internal lateinit var mImageView: SubsamplingScaleImageView
    internal lateinit var mProgressIndicator: CircularProgressIndicator
    internal lateinit var mPageNumberTextView: TextView
    /**
     * Minimum horizontal travel, in pixels, between fling start and end. For example, a start x of
     * 500 and an end x of 380 give 120, which is over 100, so the fling counts as a swipe to the
     * next page.
     */
    private val swipeThreshold = 100
    /**
     * While true, onFling consumes every fling without changing the page or clearing ImageManager
     * state.
     */
    var touchDisabled = false
    /**
     * Read by applyImage: when true, the image view's current state is passed along with the new
     * bitmap, so zoom and position carry over.
     */
    var restoreState = false
    internal val scope = MainScope()

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    /**
     * Children are added in the order image, spinner, label, so the spinner and label draw over
     * the image. The gesture detector is created last because onInterceptTouchEvent depends on it.
     */
    private fun initViews() {

        mImageView = SubsamplingScaleImageView(context)
        mImageView.setQuickScaleEnabled(false)
        mImageView.setOnImageEventListener(this)
        addView(mImageView)

        mProgressIndicator = CircularProgressIndicator(context)
        // Resolve the primary color attribute from the configured scanner theme
        val typedValue = TypedValue()
        // If the theme attribute points to a color resource, resourceId is non-zero and the color
        // is loaded from it. Otherwise typedValue.data already holds the literal color.
        ContextThemeWrapper(DalrerexSDK.context, ActivityDalrerex.documentScannerConfiguration.theme).theme
            .resolveAttribute(R.attr.dalrerex_colorPrimary, typedValue, true)
        mProgressIndicator.setIndicatorColor(
            if (typedValue.resourceId != 0) ContextCompat.getColor(context, typedValue.resourceId) else typedValue.data
        )

        // A non-null configured primary color replaces the theme color just applied to the
        // spinner.
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let { instColorPrimary ->
            mProgressIndicator.setIndicatorColor(
                context.resolveThemeColor(instColorPrimary)
            )
        }
        mProgressIndicator.isIndeterminate = true
        // Starts hidden and stays hidden until showProgress is called.
        mProgressIndicator.hide()
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT, // Wrap content width
            LayoutParams.WRAP_CONTENT // Wrap content height
        )

        params.gravity = Gravity.CENTER // Center the indicator in the parent
        mProgressIndicator.layoutParams = params
        addView(mProgressIndicator)


        // Inflating with attachToRoot false keeps the layout parameters from the XML, and the
        // label is then added explicitly.
        mPageNumberTextView = LayoutInflater.from(context).inflate(
            R.layout.dalrerex__sdk_pagenumber_textview, this, false
        ) as TextView
        addView(mPageNumberTextView)
        postUpdatePageNumber()

        mGestureDetector = GestureDetectorCompat(context, this)

    }

    /**
     * Posting defers the text update to the label's UI-thread queue, so callers on other threads
     * can use this.
     */
    internal fun postUpdatePageNumber() {
        mPageNumberTextView.post { SubsampleImageView.updatePageNumber(this) }
    }

    override fun onReady() {

    }

    override fun onImageLoaded() {

    }

    override fun onPreviewLoadError(e: java.lang.Exception?) {

    }

    override fun onImageLoadError(e: java.lang.Exception?) {

    }

    override fun onTileLoadError(e: java.lang.Exception?) {

    }

    override fun onPreviewReleased() {

    }

    private lateinit var mGestureDetector: GestureDetectorCompat

    /**
     * Pinch events with more than one pointer skip the detector and go straight to the default
     * handling. A true result from the detector comes from a consumed fling, and returning it here
     * takes the gesture away from the image view.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Single-pointer events are offered to the gesture detector first
        if (ev!!.getPointerCount() == 1) {
            if (mGestureDetector.onTouchEvent(ev)) {
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Returning false lets the down event pass through to the child image view.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onFling(
        e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float
    ): Boolean {
        try {
            if (touchDisabled) return true
            if (e1 == null) return true
            // check only swipe, if image zoom is in default state
            val aktScale = mImageView.scale
            val minScale = mImageView.minScale
            val maxScale = mImageView.maxScale
            // A fling is treated as a swipe only at default zoom. It is left to the image view
            // when the scale differs from minScale by more than 0.001, the scale is non-zero and
            // zooming is possible. For example, a scale of 2.0 with a min of 1.0 and a max of 4.0
            // returns false.
            if (abs(aktScale - minScale) > 0.001 && aktScale != 0f && minScale < maxScale) {
                return false
            }
            // Runs for every fling that passes the zoom check, even when the travel is below
            // swipeThreshold.
            ImageManager.history.clear()
            ImageManager.currentRectangle.reset()
            // A decreasing x means the finger moved left, which advances to the next page.
            val swipeToNext = e1.x - e2.x > swipeThreshold

            val swipeToPrevious = e2.x - e1.x > swipeThreshold

            if (swipeToNext) {
                val jumpToNext =
                    (LibHelper.imageNAktPage() + 1)
                val pageCount = Document.pageCount()
                // Pages are 1-based. On page 3 of 3, jumpToNext is 4, which is over 3, so a hint
                // is shown instead.
                if (jumpToNext <= pageCount) {
                    scope.launch {
                        this@SubsampleImageView.goToPageCoroutine(jumpToNext)
                    }
                } else if (pageCount == 1) {
                    val onePageHint =
                        ActivityDalrerex.documentScannerConfiguration.textConfig.textOnePageHint
                    // A null or blank configured hint suppresses the toast entirely.
                    if (!onePageHint.isNullOrBlank()) {
                        Toast.makeText(
                            context, onePageHint, Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    val lastPageHint =
                        ActivityDalrerex.documentScannerConfiguration.textConfig.textLastPageHint
                    if (!lastPageHint.isNullOrBlank()) {
                        Toast.makeText(
                            context, lastPageHint, Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            } else if (swipeToPrevious) {
                val jumpToPrevious = LibHelper.imageNAktPage() - 1
                // From page 1, jumpToPrevious is 0, which fails this check and falls through to a
                // hint.
                if (jumpToPrevious > 0) {
                    scope.launch {
                        this@SubsampleImageView.goToPageCoroutine(jumpToPrevious)
                    }
                } else if (Document.pageCount() == 1) {
                    val onePageHint =
                        ActivityDalrerex.documentScannerConfiguration.textConfig.textOnePageHint
                    if (!onePageHint.isNullOrBlank()) {
                        Toast.makeText(
                            context, onePageHint, Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    val firstPageHint =
                        ActivityDalrerex.documentScannerConfiguration.textConfig.textFirstPageHint
                    if (!firstPageHint.isNullOrBlank()) {
                        Toast.makeText(
                            context, firstPageHint, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception is logged, and the fling is still reported as consumed.
            ExceptionMessageLogger.logExceptionMessage(ex, StringBuilder("SubsampleImageView OnFling Exception: "), Logger)
        }
        return true
    }

    companion object {
        var counter = 0
        /**
         * Writes the label as current page over total, for example "2 / 5", and logs rather than
         * throws on failure.
         */
        fun updatePageNumber(view: SubsampleImageView) {
            try {

                view.mPageNumberTextView.text =
                    "${LibHelper.imageNAktPage()} / ${Document.pageCount()}"
            } catch (ex: Exception) {
                ExceptionLogger.logError("SubsampleImageView updatePageNumber() Exception: ", ex, Logger)
            }
        }

        /**
         * ImageSource.cachedBitmap tells the library not to recycle the bitmap when it releases
         * it.
         */
        fun applyImage(view: SubsampleImageView, bitmap: Bitmap) {
            try {
                view.mImageView.setImage(
                    ImageSource.cachedBitmap(bitmap),

                    if (view.restoreState) view.mImageView.state else null
                )
            } catch (ex: java.lang.Exception) {
                ExceptionMessageLogger.logExceptionMessage(ex, StringBuilder("SubsampleImageView loadImage() runOnUiThread Exception: "), Logger)
            }
        }
    }

    /**
     * Returns true once the bitmap has been scheduled for display. On a null bitmap, or on any
     * exception, it returns the Boolean result of Logger.error. The cast requires the view's
     * context to be an Activity, and a failed cast is caught here. The page label is refreshed
     * only when isActive is true.
     */
    fun loadImage(isActive: Boolean): Boolean {
        try {
            val bitmap = ImageManager.getPageBitmap(0, 0) ?: return Logger.error(
                "SubsampleImageView loadImage bitmap is null"
            )
            val activity = context as Activity

            activity.runOnUiThread { applyImage(this, bitmap) }

            if (isActive) {
                postUpdatePageNumber()
            }
            return true
        } catch (ex: java.lang.Exception) {
            return Logger.error("SubsampleImageView loadImage() Exception: " + ex.message)
        }
    }

    /**
     * The spinner is created hidden, so it appears only after this is called and disappears again
     * through hideProgress.
     */
    fun showProgress() {
        mProgressIndicator.show()
    }

    fun hideProgress() {
        mProgressIndicator.hide()
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }
}
