package de.dalrerex.sdk.barcode.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.BarcodeType
import de.dalrerex.sdk.barcode.data.allFormats
import de.dalrerex.sdk.barcode.data.formatChecker
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay
import de.dalrerex.sdk.barcode.helper.ActivityHelper
import de.dalrerex.sdk.barcode.ui.BarcodeScanActivity
import de.dalrerex.sdk.barcode.utils.KEY_DETECTION_SCANNED_LIST
import de.dalrerex.sdk.barcode.utils.VIBRATE_TIME
import de.dalrerex.sdk.barcode.utils.changeIcon
import de.dalrerex.sdk.dalrerex_sdk_barcode.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * What the scan activities share: the configuration in use, the camera helpers (aspect ratio,
 * torch, tap to focus, pinch to zoom), the success signals and the result to the contracts.
 */
abstract class BaseActivity : AppCompatActivity(), ActivityHelper {

    /** The single or the batch configuration of the scan activity, whichever it was started with. */
    val currentConfig: BarcodeScannerConfiguration?
        get() = BarcodeScanActivity.barcodeScannerConfiguration ?: BarcodeScanActivity.batchBarcodeScannerConfiguration

    /** A square detection frame when a 2D format may be scanned, a wide one for 1D codes only. */
    fun setBoxShape(overlay: GraphicOverlay) {
        overlay.boxShape = formatChecker(currentConfig?.codeFormats ?: allFormats)
    }

    /** The CameraX aspect ratio (4:3 or 16:9) nearest to the given size. */
    fun aspectRatio(width: Int, height: Int): Int {
        val ratio = max(width, height).toDouble() / min(width, height).coerceAtLeast(1)
        return if (abs(ratio - 4.0 / 3.0) <= abs(ratio - 16.0 / 9.0)) AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
    }

    /** Switches the torch to the other state and shows it on the button; returns the new state. */
    fun bindingFlashButton(button: ImageView, turnFlash: Boolean, camera: Camera?): Boolean {
        if (camera == null || !camera.cameraInfo.hasFlashUnit()) return turnFlash
        val on = !turnFlash
        camera.cameraControl.enableTorch(on)
        button.changeIcon(if (on) R.drawable.barcode_ic_flash_on else R.drawable.barcode_ic_flash_off)
        return on
    }

    /** A tap focuses the camera on that point, a pinch zooms. */
    @SuppressLint("ClickableViewAccessibility")
    fun initTapToFocusAndPinchZoom(previewView: PreviewView, camera: Camera?) {
        camera ?: return
        val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val zoom = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
                camera.cameraControl.setZoomRatio(zoom * detector.scaleFactor)
                return true
            }
        })
        previewView.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP && !scaleDetector.isInProgress) {
                val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
                camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
            }
            true
        }
    }

    fun beepOnSuccess(config: BarcodeScannerConfiguration) {
        if (config.beepOnSuccess) {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        }
    }

    fun vibrateOnSuccess(context: Context, config: BarcodeScannerConfiguration) {
        if (config.vibrateOnSuccess) {
            val vibrator = context.getSystemService(Vibrator::class.java) ?: return
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_TIME, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /** Single scan: the barcode goes back to the caller and the scan ends. */
    fun passDataToContracts(barcode: Barcode, barcodeType: BarcodeType?) {
        setResult(Activity.RESULT_OK, Intent().putExtra(KEY_DETECTION_SCANNED_LIST, barcode))
        finish()
    }

    /** Batch and multi scan: the list goes back to the caller, who finishes. */
    fun passDataToContracts(barcodes: List<Barcode>) {
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(KEY_DETECTION_SCANNED_LIST, ArrayList(barcodes)))
    }
}
