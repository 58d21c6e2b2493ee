/*
 * Holds the text sizes and strings used by the scanner screens in one Serializable object of
 * mutable fields. The sizes and several titles start as null. Hints, dialog texts and the
 * remaining titles get localized defaults in the init block, and callers may overwrite them
 * afterwards.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

import de.dalrerex.sdk.DalrerexSDK

import java.io.Serializable

@Keep
class TextConfiguration :Serializable {

    /**
     * The size fields stay null unless a caller sets them, since no default is applied here.
     */
    var textSizeBottomToolbar: Float?=null

    var textSizeTopToolbar: Float?=null

    var textSizeScanButtons: Float?=null
    var textSizeTitle: Float?=null
    var textTitleScanPage: String? = null
    var textTitleEditPage : String? =null
    /**
     * Fields declared without an initializer must be assigned in init, and the compiler checks
     * that they are.
     */
    var textTitleFilterPage : String?
    var textTitleCroppingPage: String? =null
    var textTitleArrangementPage : String?
    var textTitleConfirmationPage : String?
    var textDocumentTitle:String? =null

    var textFocusHint:String?
    var textFirstPageHint:String?
    var textLastPageHint:String?
    var textOnePageHint:String?
    var textScanProgress:String?
    var textDeleteDialogCurrentPage:String
    var textDeleteDialogAllPages:String
    var textDeleteDialogCancel:String?
    var textTitleScanTipsPage :String? =null
    /**
     * Constructing an instance reads localized defaults from DalrerexSDK.context, so that context
     * must be set before any TextConfiguration is created.
     */
    init {
        textTitleFilterPage=DalrerexSDK.context.getString(R.string.filter_fragment_title)
        textTitleArrangementPage=DalrerexSDK.context.getString(R.string.reorder_fragment_title)
        textTitleConfirmationPage=DalrerexSDK.context.getString(R.string.confirm_fragment_title)

        textFocusHint=DalrerexSDK.context.getString(R.string.hold_still)
        textFirstPageHint=DalrerexSDK.context.getString(R.string.already_first_page)
        textLastPageHint=DalrerexSDK.context.getString(R.string.already_last_page)
        textOnePageHint=DalrerexSDK.context.getString(R.string.only_one_page_available)
        textScanProgress=DalrerexSDK.context.getString(R.string.processing_pages)

        textDeleteDialogCurrentPage=DalrerexSDK.context.getString(R.string.delete_current_page)
        textDeleteDialogAllPages=DalrerexSDK.context.getString(R.string.delete_all_pages)
        // The cancel text comes from the de.dalrerex.sdk resources, not from this package's R.
        textDeleteDialogCancel=DalrerexSDK.context.getString(de.dalrerex.sdk.R.string.cancel)

        // Property initializers and init run in declaration order, so this replaces the null
        // assigned at the declaration.
        textTitleScanTipsPage=DalrerexSDK.context.getString(R.string.scan_tips_title)
    }


}
