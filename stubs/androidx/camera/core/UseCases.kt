/*
 * Stand-in for CameraX (androidx.camera.core, not served): the use cases. The preview shows the
 * camera's picture in the PreviewView; the analysis hands frames of it to its analyzer, the next
 * one after the last is closed (as STRATEGY_KEEP_ONLY_LATEST), while the owner is started; a
 * capture hands over a JPEG frame of the part of it that the view port shows. Only the members the
 * code calls.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

abstract class UseCase {
    internal var owner: LifecycleOwner? = null
    internal open fun onBind(camera: StandInCamera, owner: LifecycleOwner) { this.owner = owner }
    internal open fun onUnbind() { owner = null }
}

class Preview private constructor() : UseCase() {
    /**
     * In this stub the provider receives a finished upright Bitmap, unlike CameraX, whose
     * SurfaceProvider is asked for a Surface through a SurfaceRequest.
     */
    fun interface SurfaceProvider { fun show(picture: Bitmap) }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) { provider = surfaceProvider; show() }

    override fun onBind(camera: StandInCamera, owner: LifecycleOwner) { super.onBind(camera, owner); show() }

    private fun show() {
        val p = provider ?: return
        val picture = StandInCamera.picture?.takeIf { owner != null } ?: return
        Handler(Looper.getMainLooper()).post { p.show(picture.upright()) }
    }

    class Builder {
        /**
         * The target aspect ratio and rotation are ignored in this stub, unlike CameraX, which
         * uses them to choose and orient the preview output.
         */
        fun setTargetAspectRatio(aspectRatio: Int) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor(private val outputFormat: Int) : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }

    @Volatile private var executor: Executor? = null
    @Volatile private var analyzer: Analyzer? = null
    @Volatile private var running = false

    val attachedSurfaceResolution: Size? get() = if (owner != null) StandInCamera.pictureSize() else null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.executor = executor; this.analyzer = analyzer }
    fun clearAnalyzer() { analyzer = null }

    override fun onBind(camera: StandInCamera, owner: LifecycleOwner) {
        super.onBind(camera, owner)
        running = true
        Thread({
            while (running) {
                val ex = executor; val an = analyzer; val picture = StandInCamera.picture
                if (!StandInCamera.active || ex == null || an == null || picture == null) { Thread.sleep(50); continue }
                val frame = SensorFrame(picture, if (outputFormat == OUTPUT_IMAGE_FORMAT_RGBA_8888) PixelFormatRGBA else ImageFormat.YUV_420_888)
                try { ex.execute { if (running) an.analyze(frame) else frame.close() } } catch (e: RejectedExecutionException) { break }
                while (running && !frame.closed.await(100, TimeUnit.MILLISECONDS)) { }
                Thread.sleep(30)
            }
        }, "camera-analysis").apply { isDaemon = true }.start()
    }

    override fun onUnbind() { running = false; super.onUnbind() }

    class Builder {
        private var format = OUTPUT_IMAGE_FORMAT_YUV_420_888
        fun setTargetRotation(rotation: Int) = this
        /**
         * Target resolution and backpressure strategy are ignored here. CameraX uses them for the
         * output size and the frame queueing, but this stub always waits for each frame to close
         * and then sends the latest picture.
         */
        fun setTargetResolution(resolution: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(outputImageFormat: Int) = apply { format = outputImageFormat }
        fun build() = ImageAnalysis(format)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
        internal const val PixelFormatRGBA = android.graphics.PixelFormat.RGBA_8888
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val picture = StandInCamera.picture
        executor.execute {
            when {
                owner == null -> callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null))
                picture == null -> callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "The camera delivered no picture", null))
                // the picture as the view port shows it, as preview and analysis see it
                else -> picture.visible().let { callback.onCaptureSuccess(SensorFrame(it, ImageFormat.JPEG, Rect(0, 0, it.width, it.height))) }
            }
        }
    }

    class Builder {
        /**
         * The resolution selector, capture mode and target rotation are ignored in this stub,
         * unlike CameraX, which applies them to the captured image.
         */
        fun setResolutionSelector(resolutionSelector: ResolutionSelector) = this
        fun setCaptureMode(captureMode: Int) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val ERROR_UNKNOWN = 0
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_CAMERA_CLOSED = 3
    }
}

class ViewPort private constructor(val aspectRatio: Rational, val rotation: Int, val scaleType: Int) {
    class Builder(private val aspectRatio: Rational, private val rotation: Int) {
        private var scaleType = FILL_CENTER
        fun setScaleType(scaleType: Int) = apply { this.scaleType = scaleType }
        fun build() = ViewPort(aspectRatio, rotation, scaleType)
    }

    companion object {
        const val FILL_START = 0
        const val FILL_CENTER = 1
        const val FILL_END = 2
        const val FIT = 3
    }
}

class UseCaseGroup private constructor(val viewPort: ViewPort?, val useCases: List<UseCase>) {
    class Builder {
        private var viewPort: ViewPort? = null
        private val useCases = mutableListOf<UseCase>()
        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }
        fun addUseCase(useCase: UseCase) = apply { useCases.add(useCase) }
        fun build() = UseCaseGroup(viewPort, useCases.toList())
    }
}

interface ImageInfo {
    val rotationDegrees: Int
    val timestamp: Long
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }

    val format: Int
    val width: Int
    val height: Int
    val cropRect: Rect
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val image: Image?
    fun toBitmap(): Bitmap
    override fun close()
}

/** One frame of the sensor picture: YUV_420_888 or RGBA_8888 planes, or a JPEG. */
internal class SensorFrame(
    private val picture: SensorPicture,
    override val format: Int,
    /** The part of the frame the bound ViewPort shows; a capture is that part already. */
    override val cropRect: Rect = picture.visibleRect(),
) : ImageProxy {
    val closed = CountDownLatch(1)
    override val width: Int get() = picture.width
    override val height: Int get() = picture.height
    private val stamp = System.nanoTime()
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees: Int get() = picture.rotationDegrees
        override val timestamp: Long get() = stamp
    }

    private class PlaneData(override val buffer: ByteBuffer, override val rowStride: Int, override val pixelStride: Int) : ImageProxy.PlaneProxy

    override val planes: Array<ImageProxy.PlaneProxy> = when (format) {
        ImageFormat.YUV_420_888 -> picture.yuvPlanes.mapIndexed { i, b ->
            PlaneData(b.duplicate(), if (i == 0) width else (width + 1) / 2 * 2, if (i == 0) 1 else 2) as ImageProxy.PlaneProxy }.toTypedArray()
        ImageFormat.JPEG -> arrayOf(PlaneData(picture.jpeg.duplicate(), 0, 0))
        else -> arrayOf(PlaneData(picture.rgba.duplicate(), width * 4, 4))
    }

    override val image: Image = object : Image() {
        override fun getFormat(): Int = this@SensorFrame.format
        override fun getWidth(): Int = this@SensorFrame.width
        override fun getHeight(): Int = this@SensorFrame.height
        override fun getTimestamp(): Long = stamp
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getCropRect(): Rect = Rect(this@SensorFrame.cropRect)
        override fun getPlanes(): Array<Image.Plane> = this@SensorFrame.planes.map { p ->
            object : Image.Plane() {
                override fun getRowStride() = p.rowStride
                override fun getPixelStride() = p.pixelStride
                override fun getBuffer() = p.buffer
            } }.toTypedArray()
        override fun close() = this@SensorFrame.close()
    }

    override fun toBitmap(): Bitmap = Bitmap.createBitmap(picture.argb, width, height, Bitmap.Config.ARGB_8888)

    override fun close() = closed.countDown()
}
