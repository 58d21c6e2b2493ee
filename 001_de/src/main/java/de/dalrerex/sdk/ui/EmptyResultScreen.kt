/*
 * Holds the content of the screen shown when a scan gives no result: a title, a list of tip items
 * and a repeat button. Each new instance starts with the shared default tips and with strings read
 * from the SDK context, and callers may then replace any field.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

@Keep
class EmptyResultScreen: Serializable {

    @Keep
    companion object {
        /**
         * One list built once for the class. Every new instance's items field points at this same
         * list until a caller replaces it.
         */
        @JvmStatic
        val defaultItems = listOf(
            DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_light_hint, R.string.dalrerex__sdk_scantip_1_title, R.string.dalrerex__sdk_scantip_1_message),
            DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_flat_hint, R.string.dalrerex__sdk_scantip_2_title, R.string.dalrerex__sdk_scantip_2_message),
            DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_doc_detection_hint, R.string.dalrerex__sdk_scantip_3_title, R.string.dalrerex__sdk_scantip_3_message),
            DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_multidoc_hint, R.string.dalrerex__sdk_scantip_4_title, R.string.dalrerex__sdk_scantip_4_message),
        )
    }

    /**
     * Title and button text are read from DalrerexSDK.context at construction, so the SDK context
     * must be set before an instance is created.
     */
    var title: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_empty_result_screen_title)
    /**
     * Nullable, so a caller can set it to null as well as to its own list.
     */
    var items: List<DalrerexListItem>? = defaultItems
    var repeatButton: DalrerexButton = DalrerexButton().apply { title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_repeat_scan) }
}
