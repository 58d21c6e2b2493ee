/*
 * Sets up the photo-payment scanner on top of the base scanner settings. It sets the scan and edit
 * page titles and a delete icon, and allows page retake and add but not filter, rotation or
 * rearranging. It also turns off auto-crop, vibrates on capture, uses the camera-plus-import
 * source, loads the default tips and onboarding items, and enables BIC and SEPA-creditor
 * extraction.
 */
package de.dalrerex.sdk.ui.photopayment

import androidx.annotation.Keep
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.BaseScannerConfiguration
import de.dalrerex.sdk.ui.EmptyResultScreen
import de.dalrerex.sdk.ui.Onboarding
import de.dalrerex.sdk.ui.R
import de.dalrerex.sdk.ui.Source
import de.dalrerex.sdk.ui.scantips.ScanTips

/**
 * Settings to configure the photo payment scanning.
 */
@Keep
class PhotoPaymentConfiguration : BaseScannerConfiguration() {
    /**
     * The configuration for payment data analyzing.
     */
    var analyzeConfig = PaymentAnalyzeConfiguration()

    /**
     * analyzeConfig is declared above and initializers run top to bottom, so it already exists
     * here; each of its setters below forwards the flags to the add-on at once.
     */
    init {
        textConfig.setTextTitleScanPage(DalrerexSDK.context.getString(R.string.scan_invoice))
        textConfig.setTextTitleEditPage(DalrerexSDK.context.getString(R.string.page_overview))
        buttonConfig.buttonEditDelete.icon = R.drawable.baseline_delete_outline_24
        pageEditConfig.allowPageRetake = true
        pageEditConfig.allowPageFilter = false
        pageEditConfig.allowPageRotation = false
        pageEditConfig.allowPageArrangement = false
        pageEditConfig.allowPageAdd = true
        setAutoCrop(false)
        setVibrateOnCapture(true)
        setSource(Source.CAMERA_IMPORT)
        scanTips = ScanTips()
        scanTips!!.items = ScanTips.defaultItems
        onboarding!!.items = Onboarding.defaultItems
        analyzeConfig.readBIC = true
        analyzeConfig.readSEPACreditor = true
    }

    /**
     * Optional: Settings for the empty result screen.
     */
    var emptyResultScreen: EmptyResultScreen? = EmptyResultScreen()
}
