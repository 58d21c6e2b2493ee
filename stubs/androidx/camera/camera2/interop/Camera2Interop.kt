/*
 * Stand-in for CameraX's Camera2 interop (androidx.camera.camera2.interop, not served): the
 * stand-in camera's characteristics (a landscape sensor mounted at 90 degrees, JPEG output at its
 * picture's size). It runs no capture session, so a session capture callback is only kept. Only
 * the members the code calls.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import androidx.camera.core.CameraInfo
import androidx.camera.core.StandInCamera

@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalCamera2Interop

object Camera2Interop {
    class Extender<T>(private val builder: T) {
        var sessionCaptureCallback: CameraCaptureSession.CaptureCallback? = null
            private set
        fun setSessionCaptureCallback(callback: CameraCaptureSession.CaptureCallback) = apply { sessionCaptureCallback = callback }
    }
}

class Camera2CameraInfo private constructor() {
    @Suppress("UNCHECKED_CAST")
    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = when (key) {
        CameraCharacteristics.SENSOR_ORIENTATION -> 90 as T
        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP -> streamMap() as T
        else -> null
    }

    private fun streamMap(): StreamConfigurationMap {
        val size = StandInCamera.pictureSize()
        val blob = 0x21 // HAL_PIXEL_FORMAT_BLOB: JPEG
        val configs = arrayOf(StreamConfiguration(blob, size.width, size.height, false))
        val minFrame = arrayOf(StreamConfigurationDuration(blob, size.width, size.height, 33_333_333L))
        val stall = arrayOf(StreamConfigurationDuration(blob, size.width, size.height, 0L))
        return StreamConfigurationMap(configs, minFrame, stall, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, true, false)
    }

    companion object {
        @JvmStatic
        fun from(cameraInfo: CameraInfo) = Camera2CameraInfo()
    }
}
