package CyvaBex.barcode

import android.view.View
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.internal.Intrinsics

/** Checks both arguments for null under the given parameter names and returns the system-bars inset type. */
object InsetsHelper {
    @JvmStatic
    fun systemBarsType(view: View?, label: String, compat: WindowInsetsCompat?, tag: String): Int {
        // Throws if view is null, naming label as the parameter; the returned type never depends
        // on either argument.
        Intrinsics.checkNotNullParameter(view, label)
        Intrinsics.checkNotNullParameter(compat, tag)
        return WindowInsetsCompat.Type.systemBars()
    }
}
