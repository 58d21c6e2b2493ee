package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

@Keep
class EmptyResultScreen: Serializable {

    @Keep
    companion object {
        @JvmStatic
        val defaultItems = listOf(
            DalrerexListItem(R.drawable.photopayment_light_hint, R.string.scantip_1_title, R.string.scantip_1_message),
            DalrerexListItem(R.drawable.photopayment_flat_hint, R.string.scantip_2_title, R.string.scantip_2_message),
            DalrerexListItem(R.drawable.photopayment_doc_detection_hint, R.string.scantip_3_title, R.string.scantip_3_message),
            DalrerexListItem(R.drawable.photopayment_multidoc_hint, R.string.scantip_4_title, R.string.scantip_4_message),
        )
    }

    /**
     * Title and button text are read from DalrerexSDK.context at construction, so the SDK context
     * must be set before an instance is created.
     */
    var title: String? = DalrerexSDK.context.getString(R.string.empty_result_screen_title)
    /**
     * Starts as the shared companion list of four scan tips; null is allowed.
     */
    var items: List<DalrerexListItem>? = defaultItems
    var repeatButton: DalrerexButton = DalrerexButton().apply { title = DalrerexSDK.context.getString(R.string.repeat_scan) }
}
