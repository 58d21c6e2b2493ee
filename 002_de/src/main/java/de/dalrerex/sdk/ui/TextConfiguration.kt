package de.dalrerex.sdk.ui

import androidx.annotation.Keep

import de.dalrerex.sdk.DalrerexSDK

import java.io.Serializable

/**
 * Configuration class for text-related parameters used in the Dalrerex scanner UI.
 *
 * This class allows customization of UI text elements including titles, hints,
 * dialogs, and messages. Some text parameters default to string resources.
 */
@Keep
class TextConfiguration : Serializable {
    /** Custom text size for the toolbar title */
    var textSizeTitle: Float? = null
    /** Custom text size for top toolbar elements */
    var textSizeTopToolbar: Float? = null
    /** Custom text size for the bottom toolbar */
    var textSizeBottomToolbar: Float? = null
    /** Custom text size for the scan buttons */
    var textSizeScanButtons: Float? = null

    /** Custom text for the toolbar on the Scan page. */
    var textTitleScanPage: String? = null
    /** Custom text for the toolbar on the Edit page. */
    var textTitleEditPage: String? = null
    /** Custom text for the toolbar on the Filter page. */
    var textTitleFilterPage: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_fragment_title)
    /** Custom text for the toolbar on the Cropping page. */
    var textTitleCroppingPage: String? = null
    /** Custom text for the toolbar on the Arrangement page. */
    var textTitleArrangementPage: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_reorder_fragment_title)
    /** Custom text for the toolbar on the Confirmation page. */
    var textTitleConfirmationPage: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_confirm_fragment_title)

    /** Custom document title */
    var textDocumentTitle: String? = null
    /** Hint asking the user to hold the device still */
    var textFocusHint: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_hold_still)
    /** Message shown when the user tries to go before the first page */
    var textFirstPageHint: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_already_first_page)
    /** Message shown when the user tries to go past the last page */
    var textLastPageHint: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_already_last_page)
    /** Message shown when only one page exists */
    var textOnePageHint: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_only_one_page_available)
    /** Text shown while pages are being processed */
    var textScanProgress: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_processing_pages)

    /** Delete dialog text for current page option */
    var textDeleteDialogCurrentPage: String = DalrerexSDK.context.getString(R.string.dalrerex__sdk_delete_current_page)
    /** Delete dialog text for all pages option */
    var textDeleteDialogAllPages: String = DalrerexSDK.context.getString(R.string.dalrerex__sdk_delete_all_pages)
    /** Delete dialog text for cancel option */
    var textDeleteDialogCancel: String? = DalrerexSDK.context.getString(de.dalrerex.sdk.R.string.dalrerex__sdk_cancel)
    /** Custom title for the Scan Tips page */
    var textTitleScanTipsPage: String? = DalrerexSDK.context.getString(R.string.dalrerex__sdk_scan_tips_title)
}
