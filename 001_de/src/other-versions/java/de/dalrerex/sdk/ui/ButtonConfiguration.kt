/*
 * Holds the title and icon of each button used on the edit, crop, scan, confirmation and import
 * screens, and fills them with localized defaults when an instance is built. Every field starts as
 * a plain DalrerexButton, and the init block then overwrites the title, the icon or both for each
 * button. Callers can then replace whole entries or change single properties. The class is
 * Serializable, so it can be carried inside a serializable scanner configuration that holds it.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

import de.dalrerex.sdk.DalrerexSDK

import java.io.Serializable

/**
 * Building an instance reads strings from DalrerexSDK.context, so the SDK context must already be
 * set. Titles are resolved once in the locale active at that moment.
 */
@Keep
class ButtonConfiguration : Serializable {

    /**
     * Each field gets its own new DalrerexButton, so changing one button's title or icon never
     * affects another button.
     */
    var buttonEditRotate: DalrerexButton = DalrerexButton()

    var buttonEditCrop: DalrerexButton = DalrerexButton()

    var buttonEditFilter: DalrerexButton = DalrerexButton()

    var buttonEditArrange: DalrerexButton = DalrerexButton()

    var buttonEditRetake: DalrerexButton = DalrerexButton()

    var buttonEditDelete: DalrerexButton = DalrerexButton()

    var buttonEditFinish: DalrerexButton = DalrerexButton()

    var buttonCropExpand: DalrerexButton = DalrerexButton()

    var buttonCropSnap: DalrerexButton = DalrerexButton()

    var buttonCropFinish: DalrerexButton = DalrerexButton()

    var buttonScanAutoCaptureOn: DalrerexButton = DalrerexButton()

    var buttonScanAutoCaptureOff: DalrerexButton = DalrerexButton()

    var buttonScanTorch: DalrerexButton = DalrerexButton()

    var buttonScanCapture: DalrerexButton = DalrerexButton()

    var buttonScanFinish: DalrerexButton = DalrerexButton()

    var buttonConfirmationFinish: DalrerexButton = DalrerexButton()

    var buttonEditAddPage: DalrerexButton = DalrerexButton()

    var buttonScanImport: DalrerexButton = DalrerexButton()

    /**
     * Kept apart from buttonEditFinish, so the stock done label is still available after a caller
     * replaces that button's title. It is read from the same string resource as the scan and
     * confirmation finish titles.
     */
    internal var buttonEditFinishDefaultText: String = DalrerexSDK.context.getString(R.string.done)

    /**
     * Buttons that get no title or icon here keep their DalrerexButton defaults. For example,
     * buttonEditDelete has only a title and buttonScanCapture has only an icon.
     */
    init {
        //Edit
        buttonEditRotate.title = DalrerexSDK.context.getString(R.string.rotate)
        buttonEditRotate.icon = R.drawable.ic_baseline_rotate_right_24

        buttonEditCrop.title = DalrerexSDK.context.getString(R.string.crop)
        buttonEditCrop.icon = R.drawable.ic_baseline_crop_24

        buttonEditFilter.title = DalrerexSDK.context.getString(R.string.filter)
        buttonEditFilter.icon = R.drawable.ic_baseline_tune_24

        buttonEditArrange.title = DalrerexSDK.context.getString(R.string.arrange)
        buttonEditArrange.icon = R.drawable.ic_baseline_order_pages_24

        buttonEditRetake.title = DalrerexSDK.context.getString(R.string.retake)
        buttonEditRetake.icon = R.drawable.baseline_redo_24

        buttonEditDelete.title = DalrerexSDK.context.getString(R.string.delete)

        // This works only because buttonEditFinishDefaultText is declared above the init block,
        // since Kotlin runs property initializers and init blocks in declaration order.
        buttonEditFinish.title = buttonEditFinishDefaultText

        //Crop
        buttonCropExpand.icon = R.drawable.ic_baseline_zoom_out_map_24

        buttonCropSnap.icon = R.drawable.ic_baseline_crop_free_24

        buttonCropFinish.icon = R.drawable.ic_baseline_done_24

        //Scan
        buttonScanAutoCaptureOn.title = DalrerexSDK.context.getString(R.string.menu_item_capture_auto)

        buttonScanAutoCaptureOff.title = DalrerexSDK.context.getString(R.string.menu_item_capture_manual)

        buttonScanTorch.title = DalrerexSDK.context.getString(R.string.light)
        buttonScanTorch.icon = R.drawable.ic_baseline_torch_24

        buttonScanCapture.icon = R.drawable.ic_baseline_photo_camera_24

        // buttonScanFinish and buttonConfirmationFinish read R.string.done on their own, so
        // changing buttonEditFinishDefaultText does not relabel them.
        buttonScanFinish.title = DalrerexSDK.context.getString(R.string.done)


        //Confirmation
        buttonConfirmationFinish.title = DalrerexSDK.context.getString(R.string.done)

        buttonEditAddPage.title = DalrerexSDK.context.getString(R.string.add)
        buttonEditAddPage.icon = R.drawable.baseline_add_circle_outline_24

        buttonScanImport.title = DalrerexSDK.context.getString(R.string.import_title)
        buttonScanImport.icon = R.drawable.baseline_folder_24
    }
}
