/*
 * Describes the scan-tips screen as a list of tip items plus a toolbar button with a help icon.
 * Every new instance starts with the shared default list of four tips. Each tip pairs a hint
 * drawable with a title string resource and a message string resource.
 */
package de.dalrerex.sdk.ui.scantips

import androidx.annotation.Keep
import de.dalrerex.sdk.ui.DalrerexButton
import de.dalrerex.sdk.ui.DalrerexListItem
import de.dalrerex.sdk.ui.R
import java.io.Serializable

/**
 * Settings for the Scan Tips view.
 */
@Keep
class ScanTips : Serializable {
    /**
     * Nullable and reassignable; new instances point at the same defaultItems list, not a copy.
     */
    var items: List<DalrerexListItem>? = defaultItems

    var toolbarItem: DalrerexButton = DalrerexButton(null, R.drawable.baseline_help_outline_24)

    @Keep
    companion object {
        // @JvmStatic exposes the getter as a static method on ScanTips for Java callers.
        @JvmStatic
        val defaultItems: List<DalrerexListItem> = listOf(
            DalrerexListItem(
                R.drawable.photopayment_light_hint,
                R.string.scantip_1_title,
                R.string.scantip_1_message,
            ),
            DalrerexListItem(
                R.drawable.photopayment_flat_hint,
                R.string.scantip_2_title,
                R.string.scantip_2_message,
            ),
            DalrerexListItem(
                R.drawable.photopayment_doc_detection_hint,
                R.string.scantip_3_title,
                R.string.scantip_3_message,
            ),
            DalrerexListItem(
                R.drawable.photopayment_multidoc_hint,
                R.string.scantip_4_title,
                R.string.scantip_4_message,
            )
        )
    }
}
