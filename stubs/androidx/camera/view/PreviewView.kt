/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view, not served): a FrameLayout that shows
 * the stand-in camera's picture in an ImageView. Only the members the code calls.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init { addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    val surfaceProvider = Preview.SurfaceProvider { picture.setImageBitmap(it) }

    val meteringPointFactory: MeteringPointFactory get() = MeteringPointFactory(width.toFloat(), height.toFloat())
}
