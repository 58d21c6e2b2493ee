package de.dalrerex.sdk.ui

import android.content.Context
import androidx.annotation.Keep
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

/**
 * For each button in the scanning process a specific label and / or icon can be set.
 */
@Keep
class ButtonConfiguration: Serializable {

    /**
     * The button for rotating a page
     */
    var buttonEditRotate: DalrerexButton = DalrerexButton()

    /**
     * The button for cropping an image
     */
    var buttonEditCrop: DalrerexButton = DalrerexButton()

    /**
     * The button for adding a filter to a document
     */
    var buttonEditFilter: DalrerexButton = DalrerexButton()

    /**
     * The button for arranging pages
     */
    var buttonEditArrange: DalrerexButton = DalrerexButton()

    /**
     * The button for retaking a page
     */
    var buttonEditRetake: DalrerexButton = DalrerexButton()

    /**
     * The button for deleting a page
     */
    var buttonEditDelete: DalrerexButton = DalrerexButton()

    /**
     * The button for completing the editing process
     */
    var buttonEditFinish: DalrerexButton = DalrerexButton()

    /**
     * The button for the edge expansion function
     */
    var buttonCropExpand: DalrerexButton = DalrerexButton()

    /**
     * The button for the edge snapping function
     */
    var buttonCropSnap: DalrerexButton = DalrerexButton()

    /**
     * The button for completing the cropping process
     */
    var buttonCropFinish: DalrerexButton = DalrerexButton()

    /**
     * The button for activation the automatic document detection
     */
    var buttonScanAutoCaptureOn: DalrerexButton = DalrerexButton()

    /**
     * The button for disabling the automatic document detection
     */
    var buttonScanAutoCaptureOff: DalrerexButton = DalrerexButton()

    /**
     * The button for enabling the torch during document scanning
     */
    var buttonScanTorch: DalrerexButton = DalrerexButton()

    /**
     * The button for capturing a document
     */
    var buttonScanCapture: DalrerexButton = DalrerexButton()

    /**
     * The button for completing the scanning process
     */
    var buttonScanFinish: DalrerexButton = DalrerexButton()

    /**
     * The button for completing the confirmation step
     */
    var buttonConfirmationFinish: DalrerexButton = DalrerexButton()

    /**
     * The button for adding a page from the grid view
     */
    var buttonEditAddPage: DalrerexButton = DalrerexButton()


    /**
     * The button for triggering the import of existing images
     */
    var buttonScanImport: DalrerexButton = DalrerexButton()


    /**
     * Declared before the init block because property initializers and init blocks run in source
     * order; moved below it, this would still be unset when buttonEditFinish reads it.
     */
    internal var buttonEditFinishDefaultText: String =
        DalrerexSDK.context.getString(R.string.dalrerex__sdk_done)

    /**
     * Every default label and icon is read through DalrerexSDK.context, so that context must be
     * available before a ButtonConfiguration is built. Callers replace these defaults by setting
     * the buttons after construction.
     */
    init {
        buttonEditRotate.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_rotate)
        buttonEditRotate.icon = R.drawable.dalrerex__sdk_ic_baseline_rotate_right_24

        buttonEditCrop.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_crop)
        buttonEditCrop.icon = R.drawable.dalrerex__sdk_ic_baseline_crop_24

        buttonEditFilter.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter)
        buttonEditFilter.icon = R.drawable.dalrerex__sdk_ic_baseline_tune_24

        buttonEditArrange.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_arrange)
        buttonEditArrange.icon = R.drawable.dalrerex__sdk_ic_baseline_order_pages_24

        buttonEditRetake.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_retake)
        buttonEditRetake.icon = R.drawable.dalrerex__sdk_baseline_redo_24

        // The delete button gets a title only; any icon must be set by the caller.
        buttonEditDelete.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_delete)

        // Uses the stored default text instead of reading the string again, so the button title
        // and buttonEditFinishDefaultText hold the same value.
        buttonEditFinish.title = buttonEditFinishDefaultText

        // The three crop buttons get icons only and no titles.
        buttonCropExpand.icon = R.drawable.dalrerex__sdk_ic_baseline_zoom_out_map_24

        buttonCropSnap.icon = R.drawable.dalrerex__sdk_ic_baseline_crop_free_24

        buttonCropFinish.icon = R.drawable.dalrerex__sdk_ic_baseline_done_24

        // The auto-capture on and off buttons get titles only and no icons.
        buttonScanAutoCaptureOn.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_menu_item_capture_auto)

        buttonScanAutoCaptureOff.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_menu_item_capture_manual)

        buttonScanTorch.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_light)
        buttonScanTorch.icon = R.drawable.dalrerex__sdk_ic_baseline_torch_24

        // The capture button gets an icon only.
        buttonScanCapture.icon = R.drawable.dalrerex__sdk_ic_baseline_photo_camera_24

        // Same string resource as the edit finish default, but read separately rather than taken
        // from buttonEditFinishDefaultText.
        buttonScanFinish.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_done)

        buttonConfirmationFinish.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_done)

        buttonEditAddPage.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_add)
        buttonEditAddPage.icon = R.drawable.dalrerex__sdk_baseline_add_circle_outline_24

        buttonScanImport.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_import_title)
        buttonScanImport.icon = R.drawable.dalrerex__sdk_baseline_folder_24
    }


}
