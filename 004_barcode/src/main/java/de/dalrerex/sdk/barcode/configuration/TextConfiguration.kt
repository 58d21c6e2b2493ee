package de.dalrerex.sdk.barcode.configuration

import de.dalrerex.sdk.dalrerex_sdk_barcode.R
import java.io.Serializable

/**
 * Configuration for customizing the text elements.
 */
class TextConfiguration : Serializable {
    /**
     * The user-visible text descriptions of the clear button.
     */
    var clearButtonTitle: Int? = R.string.clear_button_title

    /**
     * The user-visible text descriptions of the finish button.
     */
    var finishButtonTitle: Int? = R.string.finish_button_title

    /**
     * Like the other titles, this holds a string resource ID, not literal text. The class must
     * stay Serializable because it travels inside the scanner configuration.
     */
    @Suppress("unused")
    var barcodeCountTitle: Int? = R.string.barcode_count_title

    /**
     * The user-visible text descriptions of an optional hint view that can be shown to the user.
     */
    var detectionHintTitle: Int? = R.string.detection_hint_title
}
