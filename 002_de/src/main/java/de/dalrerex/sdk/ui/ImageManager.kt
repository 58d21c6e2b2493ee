/*
 * Keeps the shared state for document edge detection and cropping: the latest detected quad, a
 * rolling window of recent quads, and the scale factors and offsets that map quad corners between
 * the reference grid, image pixels and screen coordinates. Camera frames go through
 * loadAndCalcCliping, then evaluateCaptureStatus compares the newest quad with the oldest of the
 * last five to decide whether to trigger. snapshotRectangles hands that window to
 * cutPreviewRectangles. calcCliping and updateCliping pick the reference grid before setImageSize
 * derives scales from it. getPageBitmap sets page scales that setImageOffsets folds into the fit
 * scales, so it must run first for them to apply.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.util.Size
import androidx.annotation.Keep
import CyvaBex.barcode.CropQuad
import java.nio.ByteBuffer
import kotlin.math.abs

internal object ImageManager {

    /**
     * Screen offset of the fitted image inside the clipping view; setImageOffsets sets it,
     * getScreenPoint adds it and cutImagePoints subtracts it.
     */
    var offsetX = 0
    var offsetY = 0
    /**
     * Multipliers used only by getPreviewPoint and set only by setScaleFactors.
     */
    var scaleX = 1.0f
    var scaleY = 1.0f
    /**
     * Image-pixel to screen scale from setImageOffsets, already multiplied by the page scales.
     */
    var fitScaleX = 1.0f
    var fitScaleY = 1.0f

    /**
     * Decoded page bitmap size divided by the thumbnail size the native call reports; setImageSize
     * resets both to 1.
     */
    var pageScaleX = 1.0f
    var pageScaleY = 1.0f

    /**
     * Image size over referenceSize, passed to CutRauteOptimizer.pickStableCandidate.
     */
    var previewScaleX = 1.0f
    var previewScaleY = 1.0f

    /**
     * Quad from the latest frame or still-image measurement; getScreenPoint treats its corners as
     * units of referenceSize.
     */
    var currentRectangle = CropQuad()
    var previewRectangle = CropQuad()

    /**
     * Window of up to five recent quads, filled and shifted by evaluateStatus and copied out by
     * snapshotRectangles.
     */
    val history = CutRauteOptimizer()

    internal var captureStatus = CaptureStatus.UNGUELTIG
    var clipingCalcStatus = ClipingCalcStatus.WAITING

    var rectangleStatus = RectangleStatus.RESET

    /**
     * Switched to 416 by 312 for landscape images before each setImageSize call, which divides by
     * it.
     */
    private var referenceSize = Size(312, 416)
    private var imageSize = Size(0, 0)

    /**
     * defaultFilterIndex stores ILLUSTRATION by ordinal, so reordering entries changes that
     * default.
     */
    @Keep
    enum class EnFilter {
        AUTO, GRAY, SW, ORIGINAL, TEXT, AUTO2, PDF_PAGE, TXT_PAGE, ILLUSTRATION, PHOTO
    }

    /**
     * Order matters: loadAndCalcCliping compares ordinals and replaces currentRectangle only for
     * states before TAKE_PICTURE.
     */
    @Keep
    internal enum class CaptureStatus {
        UNGUELTIG, ZEICHNEN, ZU_KLEIN, PERSPEKTIVE, NAECHSTER_LOEST_AUS, AUSLOESEN, // bereit auszulösen
        TAKE_PICTURE, PICTURE_STORED
    }

    @Keep
    internal enum class ClipingCalcStatus {
        WAITING, RUNNING, READY, ABORT
    }

    @Keep
    enum class RectangleStatus {
        RESET, ZU_KLEIN, PERSPEKTIVE, PASST, WACKELT, ZU_DICHT
    }

    /**
     * Measures the loaded native image into previewRectangle: picks the landscape or portrait grid
     * from the image size, recomputes preview scales, clears the old quad and lets the native call
     * fill its four corners. Unlike calcCliping it is synchronized and discards the native result.
     */
    @Synchronized
    fun updateCliping() {
        val imageData = LibHelper.sizeAktImage
        val size = Size(imageData[0], imageData[1])
        referenceSize = if (size.width > size.height) Size(416, 312) else Size(312, 416)
        setImageSize(size.width, size.height)
        previewRectangle.reset()
        LibHelper.imageCalcCliping(
            previewRectangle.points[0],
            previewRectangle.points[1],
            previewRectangle.points[2],
            previewRectangle.points[3]
        )
    }

    /**
     * Any exception while evaluating is logged and treated as ZEICHNEN, so a failure never returns
     * AUSLOESEN.
     */
    fun evaluateCaptureStatus() {
        captureStatus = try {
            evaluateStatus(currentRectangle)
        } catch (e: Exception) {
            Logger.error("AufnahmeAktPara.AufnahmeStatus addRaute() Exception: ${e.message}")
            CaptureStatus.ZEICHNEN
        }
    }

    /**
     * While history.count is below 5 each call only stores a copy and returns ZEICHNEN. After that
     * it drops the oldest quad and appends the new one. If any of the five is empty, or any corner
     * differs by more than 15 in x or y between oldest and newest, the result is ZEICHNEN, and
     * movement also sets WACKELT. The first steady frame only switches rectangleStatus to PASST;
     * the next returns AUSLOESEN if automatic triggering is on. Example: x 100 then 118 differs by
     * 18, giving WACKELT.
     */
    private fun evaluateStatus(alleUsPoints: CropQuad): CaptureStatus {
        val DiffToleranz = 15
        val idx = history.count
        if (idx >= 5) {
            val alleRaute = history.candidates
            alleRaute[0] = alleRaute[1]
            alleRaute[1] = alleRaute[2]
            alleRaute[2] = alleRaute[3]
            alleRaute[3] = alleRaute[4]
            alleRaute[4] = CropQuad(alleUsPoints) // copy

            for (i in alleRaute.indices) {
                if (alleRaute[i].isEmpty2()) {
                    return CaptureStatus.ZEICHNEN
                }
            }

            // alle 4 Punkte müssen in einem Rahmen liegen
            val bitQuad1 = alleRaute[0]
            val bitQuad1Points = bitQuad1.points
            val bitQuad5Points = alleRaute[4].points
            for (i in 0..3) {
                val diffX = abs(bitQuad1Points[i].x - bitQuad5Points[i].x)
                val DiffY = abs(bitQuad1Points[i].y - bitQuad5Points[i].y)

                if (diffX > DiffToleranz || DiffY > DiffToleranz) {
                    rectangleStatus = RectangleStatus.WACKELT
                    return CaptureStatus.ZEICHNEN
                }
            }

            if (rectangleStatus != RectangleStatus.PASST) {
                rectangleStatus = RectangleStatus.PASST
                return CaptureStatus.ZEICHNEN
            }

            if (DeviceConfig.bAutomatischAusloesen) {
                return CaptureStatus.AUSLOESEN
            }
            return CaptureStatus.ZEICHNEN
        } else {
            // count reaches 5 after five calls and then stays there, since the shifting branch
            // never changes it.
            history.candidates[idx] = CropQuad(alleUsPoints)
            history.count++
            return CaptureStatus.ZEICHNEN
        }
    }

    /**
     * Truncates to whole pixels; index must be 0 to 3.
     */
    fun getPreviewPoint(index: Int): Point {
        val x = (currentRectangle.points[index].x * scaleX).toInt()
        val y = (currentRectangle.points[index].y * scaleY).toInt()
        return Point(x, y)
    }

    /**
     * Reference grid to image pixels, then to screen. Example: x 100 in a 312-wide grid on a
     * 1248-pixel image gives 400; with fitScaleX 0.5 and offsetX 50 it ends at 250.
     */
    fun getScreenPoint(index: Int): PointF {
        val x =
            (currentRectangle.points[index].x * imageSize.width) / referenceSize.width * fitScaleX + offsetX
        val y =
            (currentRectangle.points[index].y * imageSize.height) / referenceSize.height * fitScaleY + offsetY
        return PointF(x, y)
    }

    /**
     * Pairs screen height with the source width and screen width with the source height, so the
     * axes are swapped between the two.
     */
    fun setScaleFactors(calcClipingImageSize: Size, screenSize: Size) {
        scaleY = screenSize.height.toFloat() / calcClipingImageSize.width
        scaleX = screenSize.width.toFloat() / calcClipingImageSize.height
    }

    /**
     * Must follow the referenceSize choice: 1664 by 1248 over 416 by 312 gives preview scales 4
     * and 4. Resetting page scales means a later setImageOffsets ignores the previous page bitmap.
     */
    fun setImageSize(width: Int, height: Int) {
        pageScaleX = 1.0f
        pageScaleY = 1.0f
        imageSize = Size(width, height)
        previewScaleX = imageSize.width.toFloat() / referenceSize.width
        previewScaleY = imageSize.height.toFloat() / referenceSize.height
    }

    /**
     * Fits the image into the clipping view keeping its aspect ratio and centers it. Width is
     * tried first; if the scaled height fits, the gap is split above and below, otherwise height
     * decides and the gap goes left and right. Example: 1000 by 2000 in 500 by 800 scales to
     * height 1000, too tall, so scale 0.4, width 400, offsetX 50. With a zero image size only the
     * offsets are reset.
     */
    fun setImageOffsets(clipingWidth: Int, clipingHeight: Int) {
        offsetX = 0
        offsetY = 0
        if (imageSize.width != 0 && imageSize.height != 0) {
            val fitScaleX = clipingWidth.toFloat() / imageSize.width.toFloat()
            val intScaledHeight = (fitScaleX * imageSize.height.toFloat()).toInt()

            if (intScaledHeight <= clipingHeight) {
                // Offset in Y berechnen
                offsetY = (clipingHeight - intScaledHeight) / 2
                // Taken from the truncated scaled height, so it can be slightly below the width
                // ratio used for fitScaleY.
                this.fitScaleX = intScaledHeight.toFloat() / imageSize.height.toFloat()
                this.fitScaleX *= pageScaleX
                this.fitScaleY = clipingWidth.toFloat() / imageSize.width.toFloat()
                this.fitScaleY *= pageScaleY
                return
            }

            val fitScaleY = clipingHeight.toFloat() / imageSize.height.toFloat()
            val intScaledWidth = (fitScaleY * imageSize.width).toInt()


            this.fitScaleX = intScaledWidth.toFloat() / imageSize.width.toFloat()
            this.fitScaleX *= pageScaleX
            this.fitScaleY = clipingHeight.toFloat() / imageSize.height.toFloat()
            this.fitScaleY *= pageScaleY

            if (intScaledWidth <= clipingWidth) {
                // Offset X berechnen
                offsetX = (clipingWidth - intScaledWidth) / 2
            }
        }
    }

    /**
     * Detects a quad in a frame buffer, passing the crop window to the native call. The quad stays
     * fixed once a picture is being taken or stored; the native result is returned either way.
     */
    fun loadAndCalcCliping(
        buffer: ByteBuffer,
        iStrideWidth: Int,
        iStrideHeight: Int,
        cropLeft: Int,
        cropTop: Int,
        cropWidth: Int,
        cropHeight: Int
    ): Boolean {
        val detectedQuad = CropQuad()
        val result = LibHelper.imageLoadAndCalcClipingColor(
            buffer,
            iStrideWidth,
            iStrideHeight,
            detectedQuad.points[0],
            detectedQuad.points[1],
            detectedQuad.points[2],
            detectedQuad.points[3],
            true,
            cropLeft,
            cropTop,
            cropWidth,
            cropHeight
        )
        if (captureStatus.ordinal < CaptureStatus.TAKE_PICTURE.ordinal) {
            currentRectangle = CropQuad(detectedQuad)
        }
        return result
    }


    /**
     * The flag is true only on devices reporting no 64-bit ABI.
     */
    fun loadJpegFile(data: ByteArray): Boolean {
        val bUseCCITTCompression =
            Build.SUPPORTED_64_BIT_ABIS.isEmpty()
        return LibHelper.imageLoadOrgJPEGFile(data, bUseCCITTCompression)
    }

    /**
     * Same measurement as updateCliping but into currentRectangle, unsynchronized, returning the
     * native result.
     */
    fun calcCliping(): Boolean {
        val imageData = LibHelper.sizeAktImage
        val aktImageSize = Size(imageData[0], imageData[1])

        referenceSize = if (aktImageSize.width > aktImageSize.height) {
            Size(416, 312)
        } else Size(312, 416)
        setImageSize(aktImageSize.width, aktImageSize.height)

        currentRectangle.reset()

        return LibHelper.imageCalcCliping(
            currentRectangle.points[0],
            currentRectangle.points[1],
            currentRectangle.points[2],
            currentRectangle.points[3]
        )
    }

    /**
     * Reverses the screen step of getScreenPoint, yielding image pixels rather than grid units: x
     * 250 with offset 50 and scale 0.4 gives 500. Needs at least four points, used in list order.
     */
    fun cutImagePoints(points: List<PointF>): Boolean {
        val px1 = ((points[0].x - offsetX) / fitScaleX).toInt()
        val py1 = ((points[0].y - offsetY) / fitScaleY).toInt()
        val px2 = ((points[1].x - offsetX) / fitScaleX).toInt()
        val py2 = ((points[1].y - offsetY) / fitScaleY).toInt()
        val px3 = ((points[2].x - offsetX) / fitScaleX).toInt()
        val py3 = ((points[2].y - offsetY) / fitScaleY).toInt()
        val px4 = ((points[3].x - offsetX) / fitScaleX).toInt()
        val py4 = ((points[3].y - offsetY) / fitScaleY).toInt()
        return LibHelper.imageCut(px1, py1, px2, py2, px3, py3, px4, py4)
    }

    /**
     * Takes the newest non-empty quad, checking index 4 down to 0, and stores the result of
     * CutRauteOptimizer.pickStableCandidate on it and the previous previewRectangle; if all are
     * empty the previous quad is reset in place. Its corners are cut without screen conversion.
     * Needs five entries, as snapshotRectangles returns.
     */
    fun cutPreviewRectangles(
        previewRauten: Array<CropQuad>
    ): Boolean {
        previewRectangle = if (previewRauten[4].isEmpty2()) {
            if (!previewRauten[3].isEmpty2()) {
                CutRauteOptimizer.pickStableCandidate(
                    previewScaleX,
                    previewScaleY,
                    imageSize,
                    previewRauten[3],
                    previewRectangle
                )
            } else if (!previewRauten[2].isEmpty2()) {
                CutRauteOptimizer.pickStableCandidate(
                    previewScaleX,
                    previewScaleY,
                    imageSize,
                    previewRauten[2],
                    previewRectangle
                )
            } else if (!previewRauten[1].isEmpty2()) {
                CutRauteOptimizer.pickStableCandidate(
                    previewScaleX,
                    previewScaleY,
                    imageSize,
                    previewRauten[1],
                    previewRectangle
                )
            } else if (!previewRauten[0].isEmpty2()) {
                CutRauteOptimizer.pickStableCandidate(
                    previewScaleX,
                    previewScaleY,
                    imageSize,
                    previewRauten[0],
                    previewRectangle
                )
            } else {
                previewRectangle.apply { reset() }
            }
        } else {
            CutRauteOptimizer.pickStableCandidate(
                previewScaleX,
                previewScaleY,
                imageSize,
                previewRauten[4],
                previewRectangle
            )
        }

        return LibHelper.imageCut(
            previewRectangle.points[0].x,
            previewRectangle.points[0].y,
            previewRectangle.points[1].x,
            previewRectangle.points[1].y,
            previewRectangle.points[2].x,
            previewRectangle.points[2].y,
            previewRectangle.points[3].x,
            previewRectangle.points[3].y
        )
    }

    /**
     * Reused as the decode target on each getPageBitmap call, so a bitmap returned earlier may be
     * overwritten by the next call.
     */
    private var pageBitmap: Bitmap? = null

    /**
     * Used by getPageBitmap when iStandard is 0; the sizes stay 0 until set.
     */
    var defaultFilterIndex = EnFilter.ILLUSTRATION.ordinal
    var defaultWidth = 0
    var defaultHeight = 0
    /**
     * Asks the native library for the page as JPEG, passing iStandard (or the defaults when 0) as
     * maximum size, and decodes it into pageBitmap. The result must be an array of bytes,
     * thumbnail width and thumbnail height. A nonzero bNichtSkalieren draws a 2-pixel black frame
     * on the edges. imageSize becomes the bitmap size and page scales bitmap over thumbnail, e.g.
     * 2000 over 500 gives 4. Failures are logged and return null.
     */
    fun getPageBitmap(
        bNichtSkalieren: Int,
        iStandard: Int,
    ): Bitmap? {
        var decodingFailed = false
        var pageBMP: Bitmap? = null
        try {
            // Ein recyceltes pageBitmap durch ein Dummy-Bitmap ersetzen, bevor es als inBitmap dient
            if (pageBitmap != null && pageBitmap!!.isRecycled) {
                pageBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            var iMaxBreite = iStandard
            var iMaxHoehe = iStandard
            if (iStandard == 0) {
                iMaxBreite = defaultWidth
                iMaxHoehe = defaultHeight
            }
            val res = LibHelper.imageAktImageJPG(iMaxBreite, iMaxHoehe)
            if (res == null) {
                Logger.error("ImageManager aktImagePage imageAktImageJPG returned null")
                return null
            }

            if (res !is Array<*> || res.size < 3) {
                Logger.error(
                    "ImageManager aktImagePage imageAktImageJPG returned invalid result: ${
                        res.javaClass.name
                    }"
                )
                return null
            }
            val bData = res[0] as ByteArray

            val options = BitmapFactory.Options().apply {
                inBitmap = pageBitmap
                // The Canvas drawing below needs a mutable bitmap.
                inMutable = bNichtSkalieren != 0
            }

            try {
                pageBitmap = BitmapFactory.decodeByteArray(bData, 0, bData.size, options)
            } catch (e: IllegalArgumentException) {
                decodingFailed = true
            }

            if (decodingFailed) {
                try {
                    pageBitmap?.recycle()
                    options.inBitmap = null
                    pageBitmap = BitmapFactory.decodeByteArray(bData, 0, bData.size, options)
                } catch (e: Exception) {
                    Logger.error("ImageManager aktImagePage decodeByteArray failed within IllegalArgumentException: $e")
                }
            }

            if (pageBitmap == null) {
                Logger.error("ImageManager aktImagePage pageBMP is null")
                return null
            }

            pageBMP = pageBitmap

            val canvas: Canvas
            val paint: Paint

            if (bNichtSkalieren != 0) {
                canvas = Canvas(pageBMP!!)
                paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.isAntiAlias = true
                paint.color = Color.BLACK
                paint.strokeWidth = 2f

                // linke Kante
                val height = pageBMP!!.height - 1
                val width = pageBMP!!.width - 1
                canvas.drawLine(
                    0f,
                    0f,
                    0f,
                    height.toFloat(),
                    paint
                )

                // untere Kante
                canvas.drawLine(
                    0f,
                    height.toFloat(),
                    width.toFloat(),
                    height.toFloat(),
                    paint
                )

                // rechte Kante
                canvas.drawLine(
                    width.toFloat(), height.toFloat(), width.toFloat(), 0f, paint
                )

                // obere Kante
                canvas.drawLine(
                    width.toFloat(),
                    0f,
                    0f,
                    0f,
                    paint
                )
            }

            val iThumbWidth = res[1] as Int
            val iThumbHeight = res[2] as Int

            val width = pageBitmap!!.width
            val height = pageBitmap!!.height
            pageScaleX = 1.0f
            pageScaleY = 1.0f
            // imageSize changes here without updating the preview scales.
            imageSize = Size(width, height)
            if (iThumbWidth != 0 && iThumbHeight != 0) {
                pageScaleX = (width.toFloat() / iThumbWidth.toFloat())
                pageScaleY = (height.toFloat() / iThumbHeight.toFloat())
            }

            return pageBitmap
        } catch (e: Exception) {
            Logger.error("ImageManager aktImagePage exception: $e")
            return null

        }
    }

    /**
     * Copies the five quads before clearing the history, so later frames cannot change the
     * returned array.
     */
    fun snapshotRectangles(): Array<CropQuad> {
        val candidates = history.candidates
        val snapshot = arrayOf(
            CropQuad(candidates[0]),
            CropQuad(candidates[1]),
            CropQuad(candidates[2]),
            CropQuad(candidates[3]),
            CropQuad(candidates[4])
        )
        history.clear()
        return snapshot
    }
}
