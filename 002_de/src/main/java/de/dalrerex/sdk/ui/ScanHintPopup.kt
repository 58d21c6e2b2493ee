package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import java.io.Serializable

/** The hint on the edge detection that the scan screen shows once, before the camera starts. */
@Keep
class ScanHintPopup : Serializable {

    /** The returned job completes when the hint is closed, or at once when it was shown before. */
    fun showOnDemand(activity: FragmentActivity): Job {
        val closed = CompletableDeferred<Unit>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        if (prefs.getBoolean(Edge_Detection_Hint_Key, false)) {
            closed.complete(Unit)
            return closed
        }
        prefs.edit().putBoolean(Edge_Detection_Hint_Key, true).apply()
        MaterialAlertDialogBuilder(activity, R.style.Dalrerex__SDK_AlertDialogTheme)
            .setIcon(R.drawable.dalrerex__sdk_photopayment_doc_detection_hint)
            .setTitle(R.string.dalrerex__sdk_scantip_3_title)
            .setMessage(R.string.dalrerex__sdk_scantip_3_message)
            .setPositiveButton(de.dalrerex.sdk.R.string.dalrerex__sdk_ok, null)
            .setOnDismissListener { closed.complete(Unit) }
            .show()
        return closed
    }

    companion object {
        const val Edge_Detection_Hint_Key = "EdgeDetectionHintShown"
    }
}
