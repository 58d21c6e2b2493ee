/*
 * Sets up a payment-document scan. Constructing it rewrites scanner titles, the delete icon,
 * page-editing permissions, capture options, tips and onboarding, and it enables BIC and
 * SEPA-creditor analysis. A caller may pass an incoming send or view intent, whose URIs are
 * extracted into openWithIntentUris. PhotoPaymentResult forwards those URIs separately from the
 * serialized configuration.
 */
package de.dalrerex.sdk.ui.photopayment

import android.content.Intent
import android.net.Uri
import androidx.annotation.Keep
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.BaseScannerConfiguration
import de.dalrerex.sdk.ui.EmptyResultScreen
import de.dalrerex.sdk.ui.Onboarding
import de.dalrerex.sdk.ui.Source
import de.dalrerex.sdk.ui.scantips.ScanTips

@Keep
class PhotoPaymentConfiguration: BaseScannerConfiguration() {

    /**
     * The analyze configuration of the payment document.
     */
    var analyzeConfig: PaymentAnalyzeConfiguration = PaymentAnalyzeConfiguration()

    /**
     * The configuration for the screen with the empty result list.
     */
    var emptyResultScreen: EmptyResultScreen? = EmptyResultScreen()

    /**
     * Whether a GiroCode should be scanned.
     */
    var allowGiroCode: Boolean = true

    /**
     * Defines whether the user is allowed to import XRechnung files.
     */
    internal var allowXRechnungImport: Boolean = false

    // Only the URIs of the intent are kept; the intent itself is not stored.
    var openWithIntent: Intent? = null
        set(value) {
            // Only null clears the list. Actions other than the three below, or an intent whose
            // URI is missing, leave any earlier list untouched.
            if (value == null) openWithIntentUris = null
            else {
                when(value.getAction()) {
                    Intent.ACTION_SEND -> {
                        val singleUri = value.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        if (singleUri != null) { openWithIntentUris = arrayListOf(singleUri) }
                    }
                    Intent.ACTION_SEND_MULTIPLE -> {
                        val multipleUris = value.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                        if (multipleUris != null) { openWithIntentUris = multipleUris }
                    }
                    // A view intent is read from its data URI first, and from EXTRA_STREAM only
                    // when no data URI is set.
                    Intent.ACTION_VIEW -> {
                        val dataUri = value.getData()
                        if (dataUri != null) { openWithIntentUris = arrayListOf(dataUri) }
                        else {
                            val streamUri = value.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                            if (streamUri != null) { openWithIntentUris = arrayListOf(streamUri) }
                        }
                    }
                }
            }
        }

    /**
     * Excluded from Java serialization, so the URIs are not carried inside the serialized
     * configuration; createIntent sends them as an extra of their own.
     */
    @Transient
    internal var openWithIntentUris: ArrayList<Uri>? = null

    init {
        // Inside with, names resolve against DalrerexSDK first and then against this
        // configuration. The titles are loaded through DalrerexSDK's context at construction time.
        with(DalrerexSDK) {
            textConfig.textTitleScanPage = context.getString(de.dalrerex.sdk.ui.R.string.dalrerex__sdk_scan_invoice)
            textConfig.textTitleEditPage = context.getString(de.dalrerex.sdk.ui.R.string.dalrerex__sdk_page_overview)
            buttonConfig.buttonEditDelete.icon = de.dalrerex.sdk.ui.R.drawable.dalrerex__sdk_baseline_delete_outline_24

            pageEditConfig.apply {
                allowPageRetake = true
                allowPageFilter = false
                allowPageRotation = false
                allowPageArrangement = false
                allowPageAdd = true
            }

            autoCrop = false
            vibrateOnCapture = true
            source = Source.CAMERA_IMPORT

            scanTips = ScanTips()
            scanTips!!.items = ScanTips.defaultItemsPhotoPayment

            // Assumes onboarding is non-null when the configuration is built; otherwise the !!
            // throws NullPointerException.
            onboarding!!.items = Onboarding.defaultItemsPhotoPayment

            // Each setter pushes the flags to the reader, so construction sends the configuration
            // twice. analyzeConfig is declared above init and is therefore already initialized
            // here.
            analyzeConfig.readBIC = true
            analyzeConfig.readSEPACreditor = true
        }
    }
}
