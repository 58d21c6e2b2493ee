/*
 * Configures scan tips, where each tip is an icon with a title and a message string resource, and
 * sets the toolbar button that opens them. A new instance starts with the four standard tips.
 * Callers can replace the list, for example with the five-entry photo payment list, and can
 * replace the button. Both fields are Serializable properties, so they go with the instance when
 * it is serialized.
 */
package de.dalrerex.sdk.ui.scantips

import androidx.annotation.Keep
import de.dalrerex.sdk.ui.DalrerexButton
import de.dalrerex.sdk.ui.DalrerexListItem
import de.dalrerex.sdk.ui.R
import java.io.Serializable

/**
 * Scan tips, reachable through an additional button in the toolbar of the DalrerexCamera.
 *
 * @property items A list of DalrerexListItem-objects holding the tips.
 * @property toolbarItem The DalrerexButton shown in the toolbar.
 */
@Keep
class ScanTips : Serializable {
    /**
     * Starts as the same list object as defaultItems, not a copy. The property is nullable, so it
     * may be set to null or to any other list.
     */
    var items: List<DalrerexListItem>? = defaultItems
    /**
     * The default button passes null as its first argument and uses the baseline help-outline
     * drawable as its icon.
     */
    var toolbarItem: DalrerexButton = DalrerexButton(null, R.drawable.dalrerex__sdk_baseline_help_outline_24)

    @Keep
    companion object {
        // @JvmStatic lets Java callers read this as a static getter on ScanTips. The entries hold
        // tips 1 to 4 in order.
        @JvmStatic
        val defaultItems: List<DalrerexListItem> = listOf(
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_light_hint,
                R.string.dalrerex__sdk_scantip_1_title,
                R.string.dalrerex__sdk_scantip_1_message
            ),
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_flat_hint,
                R.string.dalrerex__sdk_scantip_2_title,
                R.string.dalrerex__sdk_scantip_2_message
            ),
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_doc_detection_hint,
                R.string.dalrerex__sdk_scantip_3_title,
                R.string.dalrerex__sdk_scantip_3_message
            ),
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_multidoc_hint,
                R.string.dalrerex__sdk_scantip_4_title,
                R.string.dalrerex__sdk_scantip_4_message
            )
        )

        // Builds the same four tips in the same order as separate objects, then adds a fifth
        // girocode tip.
        @JvmStatic
        val defaultItemsPhotoPayment: List<DalrerexListItem> = listOf(
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_light_hint,
                R.string.dalrerex__sdk_scantip_1_title,
                R.string.dalrerex__sdk_scantip_1_message
            ),
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_flat_hint,
                R.string.dalrerex__sdk_scantip_2_title,
                R.string.dalrerex__sdk_scantip_2_message
            ),
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_doc_detection_hint,
                R.string.dalrerex__sdk_scantip_3_title,
                R.string.dalrerex__sdk_scantip_3_message
            ),
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_multidoc_hint,
                R.string.dalrerex__sdk_scantip_4_title,
                R.string.dalrerex__sdk_scantip_4_message
            ),
            DalrerexListItem(
                R.drawable.dalrerex__sdk_photopayment_girocode_hint,
                R.string.dalrerex__sdk_scantip_girocode_title,
                R.string.dalrerex__sdk_scantip_girocode_message
            )
        )
    }
}
