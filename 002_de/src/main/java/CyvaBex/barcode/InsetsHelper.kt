package CyvaBex.barcode

import android.view.View
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.internal.Intrinsics

/** Checks both arguments for null under the given parameter names and returns the system-bars inset type. */
object InsetsHelper {
    @JvmStatic
    fun systemBarsType(view: View?, viewName: String, insets: WindowInsetsCompat?, insetsName: String): Int {
        // Throws if view is null, naming viewName as the parameter; the returned type never depends
        // on either argument.
        Intrinsics.checkNotNullParameter(view, viewName)
        Intrinsics.checkNotNullParameter(insets, insetsName)
        return WindowInsetsCompat.Type.systemBars()
    }
}
