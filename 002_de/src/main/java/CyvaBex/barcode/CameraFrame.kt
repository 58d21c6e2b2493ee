package CyvaBex.barcode

import androidx.camera.core.ImageProxy

/** A camera frame: its pixel buffer, size and mirroring flag. */
class CameraFrame(
    val cameraPixelBuffer: ImageProxy,
    val width: Int,
    val height: Int,
    val mirrored: Boolean,
)
