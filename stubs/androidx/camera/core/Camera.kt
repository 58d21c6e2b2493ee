/*
 * Stand-in for CameraX (androidx.camera.core, not served): the camera device. It has one back
 * camera whose "sensor" sees the picture in the file named by the system property `camera.image`
 * (no property or no such file: the camera gives no frames and a capture fails). Like a phone's
 * back camera the sensor is landscape: a portrait picture is delivered turned a quarter to the
 * left with rotationDegrees 90. Only the members the code calls.
 */
package androidx.camera.core

import android.graphics.Rect
import android.os.Looper
import android.util.Size
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

interface CameraInfo {
    val cameraState: LiveData<CameraState>
    val torchState: LiveData<Int>
    val zoomState: LiveData<ZoomState>
    fun hasFlashUnit(): Boolean
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult>
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

class CameraState(val type: Type) {
    enum class Type { OPEN, CLOSED }
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class FocusMeteringResult(val isFocusSuccessful: Boolean)

/** A point in the normalized [0, 1] coordinates of the sensor. */
class MeteringPoint(val x: Float, val y: Float, val size: Float)

open class MeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float): MeteringPoint =
        MeteringPoint((x / width).coerceIn(0f, 1f), (y / height).coerceIn(0f, 1f), 0.15f)
}

class DisplayOrientedMeteringPointFactory(
    display: android.view.Display?, cameraInfo: CameraInfo, width: Float, height: Float
) : MeteringPointFactory(width, height)

class FocusMeteringAction private constructor(
    val meteringPoints: List<MeteringPoint>, val autoCancelDurationInMillis: Long
) {
    class Builder(point: MeteringPoint) {
        private val points = mutableListOf(point)
        private var autoCancel = 5000L
        fun addPoint(point: MeteringPoint) = apply { points.add(point) }
        fun setAutoCancelDuration(duration: Long, unit: java.util.concurrent.TimeUnit) =
            apply { autoCancel = unit.toMillis(duration) }
        fun build() = FocusMeteringAction(points.toList(), autoCancel)
    }
}

/** The picture the sensor sees: ARGB pixels in sensor orientation. */
internal class SensorPicture(val argb: IntArray, val width: Int, val height: Int, val rotationDegrees: Int) {
    /** YUV_420_888 as most camera devices give it: a Y plane, then V and U interleaved (pixel stride 2). */
    val yuvPlanes: Array<ByteBuffer> by lazy {
        val y = ByteBuffer.allocateDirect(width * height)
        val cw = (width + 1) / 2; val ch = (height + 1) / 2
        val vu = ByteBuffer.allocateDirect(cw * ch * 2)
        for (i in argb.indices) y.put(i, luma(argb[i]).toByte())
        for (cy in 0 until ch) for (cx in 0 until cw) {
            val c = argb[(cy * 2) * width + cx * 2]
            val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
            vu.put((cy * cw + cx) * 2, (128 + (128 * r - 107 * g - 21 * b) / 256).coerceIn(0, 255).toByte())
            vu.put((cy * cw + cx) * 2 + 1, (128 + (-43 * r - 85 * g + 128 * b) / 256).coerceIn(0, 255).toByte())
        }
        val u = vu.duplicate().position(1).slice()
        val v = vu.duplicate().limit(vu.capacity() - 1).slice()
        arrayOf(y, u, v)
    }
    val rgba: ByteBuffer by lazy {
        val buf = ByteBuffer.allocateDirect(width * height * 4)
        for (c in argb) buf.put((c shr 16).toByte()).put((c shr 8).toByte()).put(c.toByte()).put((c ushr 24).toByte())
        buf.rewind(); buf
    }
    val jpeg: ByteBuffer by lazy {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, width, height, argb, 0, width)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "jpg", out)
        ByteBuffer.allocateDirect(out.size()).put(out.toByteArray()).also { it.rewind() }
    }

    /** The part of the picture the bound ViewPort shows (FILL_CENTER); the whole picture without one. */
    fun visibleRect(): Rect = StandInCamera.viewPort?.aspectRatio?.takeIf { it.numerator > 0 && it.denominator > 0 }?.let { r ->
        val turned = rotationDegrees % 180 != 0
        val aspect = if (turned) r.denominator.toDouble() / r.numerator else r.toDouble()
        if (width.toDouble() / height > aspect) {
            val w = (height * aspect).toInt(); Rect((width - w) / 2, 0, (width - w) / 2 + w, height)
        } else {
            val h = (width / aspect).toInt(); Rect(0, (height - h) / 2, width, (height - h) / 2 + h)
        }
    } ?: Rect(0, 0, width, height)

    /** The visible part as a picture of its own. */
    fun visible(): SensorPicture {
        val r = visibleRect()
        if (r.width() == width && r.height() == height) return this
        val px = IntArray(r.width() * r.height())
        for (y in 0 until r.height()) System.arraycopy(argb, (r.top + y) * width + r.left, px, y * r.width(), r.width())
        return SensorPicture(px, r.width(), r.height(), rotationDegrees)
    }

    /** The picture as the scene looks: the sensor pixels turned back by rotationDegrees. */
    fun upright(): android.graphics.Bitmap {
        if (rotationDegrees == 0) return android.graphics.Bitmap.createBitmap(argb, width, height, android.graphics.Bitmap.Config.ARGB_8888)
        val out = IntArray(argb.size)
        for (sy in 0 until height) for (sx in 0 until width) out[sx * height + (height - 1 - sy)] = argb[sy * width + sx]
        return android.graphics.Bitmap.createBitmap(out, height, width, android.graphics.Bitmap.Config.ARGB_8888)
    }

    companion object {
        fun luma(c: Int) = ((c shr 16 and 255) * 77 + (c shr 8 and 255) * 150 + (c and 255) * 29) shr 8

        /** Reads the picture named by `camera.image`; null when there is none. */
        fun load(): SensorPicture? {
            val file = System.getProperty("camera.image")?.let(::File)?.takeIf { it.isFile } ?: return null
            val img = ImageIO.read(file) ?: return null
            val w = img.width; val h = img.height
            val px = img.getRGB(0, 0, w, h, null, 0, w)
            if (h <= w) return SensorPicture(px, w, h, 0)
            // portrait: the landscape sensor holds it turned a quarter to the left
            val s = IntArray(px.size)
            for (sy in 0 until w) for (sx in 0 until h) s[sy * h + sx] = px[sx * w + (w - 1 - sy)]
            return SensorPicture(s, h, w, 90)
        }
    }
}

/** The one back camera: info, control and the use cases bound to it. */
internal object StandInCamera : Camera, CameraInfo, CameraControl {
    override val cameraInfo: CameraInfo get() = this
    override val cameraControl: CameraControl get() = this
    override val cameraState = MutableLiveData(CameraState(CameraState.Type.CLOSED))
    override val torchState = MutableLiveData(TorchState.OFF)
    override val zoomState = MutableLiveData(ZoomState(1f, 1f, 4f))
    /** A camera without a flash unit: system property `camera.flash` = `none`. */
    override fun hasFlashUnit() = System.getProperty("camera.flash") != "none"
    /** The last focus/metering action given, so a tap can be seen reaching the camera. */
    @Volatile var focusAction: FocusMeteringAction? = null

    @Volatile private var loaded: Pair<String?, SensorPicture?> = null to null

    /** What the sensor sees now: the picture named by `camera.image` (read again when the name changes). */
    val picture: SensorPicture?
        get() {
            val name = System.getProperty("camera.image")
            if (loaded.first != name) loaded = name to SensorPicture.load()
            return loaded.second
        }
    @Volatile var active = false
    val bound = mutableListOf<UseCase>()
    var viewPort: ViewPort? = null

    fun pictureSize(): Size = picture?.let { Size(it.width, it.height) } ?: Size(640, 480)

    private fun <T> post(live: MutableLiveData<T>, value: T) =
        if (Looper.myLooper() == Looper.getMainLooper()) live.value = value else live.postValue(value)

    fun bind(owner: LifecycleOwner, useCases: List<UseCase>, port: ViewPort?) {
        viewPort = port
        useCases.filter { it !in bound }.forEach { bound.add(it); it.onBind(this, owner) }
        post(cameraState, CameraState(CameraState.Type.OPEN))
    }

    fun unbind(useCases: List<UseCase>) {
        useCases.filter { bound.remove(it) }.forEach { it.onUnbind() }
        if (bound.isEmpty()) {
            post(cameraState, CameraState(CameraState.Type.CLOSED))
            post(torchState, TorchState.OFF)
        }
    }

    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> = done {
        if (bound.isEmpty()) throw IllegalStateException("Camera is not active.")
        post(torchState, if (torch) TorchState.ON else TorchState.OFF)
        null
    }

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> = done {
        if (bound.isEmpty()) throw IllegalStateException("Camera is not active.")
        post(zoomState, ZoomState(ratio.coerceIn(1f, 4f), 1f, 4f))
        null
    }

    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> = done {
        if (bound.isEmpty()) throw IllegalStateException("Camera is not active.")
        focusAction = action
        FocusMeteringResult(picture != null)
    }

    fun <T> done(block: () -> T): ListenableFuture<T> = CallbackToFutureAdapter.getFuture { c ->
        try { c.set(block()) } catch (e: Exception) { c.setException(e) }
        "camera"
    }
}
