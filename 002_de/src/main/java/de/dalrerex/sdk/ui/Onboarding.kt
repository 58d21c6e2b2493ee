/*
 * Holds the onboarding setup: the scan-tip items, the button titles, an optional back button and
 * an optional scan-hint popup. showOnDemand starts ActivityPhotoPaymentOnboarding only while a
 * flag in the default shared preferences is unset, and it sets that flag when it does. reset
 * clears that flag, the popup's flag, or both, so they show again. DalrerexSDK.context must be set
 * before construction and before reset, because both read from it.
 */
package de.dalrerex.sdk.ui

import android.content.Intent
import android.content.SharedPreferences

import androidx.annotation.Keep
import androidx.preference.PreferenceManager

import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.photopayment.ActivityPhotoPaymentOnboarding

import java.io.Serializable

@Keep
class Onboarding : Serializable {
    /**
     * When this is null or empty, showOnDemand returns at once, and the companion object offers
     * two ready-made lists.
     */
    var items: List<DalrerexListItem>? = null
    var buttonNext: DalrerexButton = DalrerexButton()
    var buttonFinish: DalrerexButton = DalrerexButton()
    var buttonSkip: DalrerexButton = DalrerexButton()
    /**
     * Unlike the other buttons, this one is nullable and has no default instance or title.
     */
    var buttonBack: DalrerexButton? = null
    var scanHintPopup: ScanHintPopup? = ScanHintPopup()

    /**
     * Both reset and showOnDemand use this key, so a renamed key ignores the stored state and the
     * onboarding shows again.
     */
    private val ONBOARDING_SHOWN_KEY = "OnboardingShown"

    /**
     * Each true argument writes false for its key, and the next check treats false as not yet
     * shown; with both arguments false, an empty edit is applied.
     */
    fun reset(onboarding: Boolean, scanHintPopup: Boolean) {
        val prefs: SharedPreferences = DalrerexSDK.context.run {
            PreferenceManager.getDefaultSharedPreferences(this)
        }
        val editor = prefs.edit()
        if(onboarding)
            editor.putBoolean(ONBOARDING_SHOWN_KEY, false)

        if (scanHintPopup)
            editor.putBoolean(ScanHintPopup.Edge_Detection_Hint_Key, false)

        editor.apply()
    }

    /**
     * Titles are read from DalrerexSDK.context at construction, so that context must be set before
     * any instance is created.
     */
    init {
        buttonNext.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_next)
        buttonFinish.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_lets_go)
        buttonSkip.title = DalrerexSDK.context.getString(R.string.dalrerex__sdk_skip)
    }

    /**
     * If items is null or empty, the method returns without writing the flag, so a later call with
     * items can still show the onboarding. Otherwise a missing flag reads as false, so the first
     * call sets it and starts the activity, and later calls do nothing until reset clears it.
     */
    internal fun showOnDemand(activity: ActivityDalrerex) {
        if (items.isNullOrEmpty())
            return

        val prefs: SharedPreferences = activity.run {
            PreferenceManager.getDefaultSharedPreferences(this)
        }
        //Start the photopayment onboarding if it has not been shown yet
        if (!prefs.getBoolean(ONBOARDING_SHOWN_KEY, false)) {
            val editor = prefs.edit()
            // The flag is set whether or not the user finishes the onboarding, so leaving early
            // still counts as shown.
            editor.putBoolean(ONBOARDING_SHOWN_KEY, true)

            val intent = Intent(activity, ActivityPhotoPaymentOnboarding::class.java)
            activity.startActivity(intent)

            editor.apply()
        }

    }

    @Keep
    companion object {
        @JvmStatic
        val defaultItems: List<DalrerexListItem> = listOf(
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_safe_hint, R.string.dalrerex__sdk_scantip_0_title, R.string.dalrerex__sdk_scantip_0_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_light_hint, R.string.dalrerex__sdk_scantip_1_title, R.string.dalrerex__sdk_scantip_1_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_flat_hint, R.string.dalrerex__sdk_scantip_2_title, R.string.dalrerex__sdk_scantip_2_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_doc_detection_hint, R.string.dalrerex__sdk_scantip_3_title, R.string.dalrerex__sdk_scantip_3_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_multidoc_hint, R.string.dalrerex__sdk_scantip_4_title, R.string.dalrerex__sdk_scantip_4_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_check_hint, R.string.dalrerex__sdk_scantip_5_title, R.string.dalrerex__sdk_scantip_5_message))

        /**
         * This list matches defaultItems but adds the girocode tip before the check tip, for seven
         * entries instead of six.
         */
        @JvmStatic
        val defaultItemsPhotoPayment: List<DalrerexListItem> = listOf(
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_safe_hint, R.string.dalrerex__sdk_scantip_0_title, R.string.dalrerex__sdk_scantip_0_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_light_hint, R.string.dalrerex__sdk_scantip_1_title, R.string.dalrerex__sdk_scantip_1_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_flat_hint, R.string.dalrerex__sdk_scantip_2_title, R.string.dalrerex__sdk_scantip_2_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_doc_detection_hint, R.string.dalrerex__sdk_scantip_3_title, R.string.dalrerex__sdk_scantip_3_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_multidoc_hint, R.string.dalrerex__sdk_scantip_4_title, R.string.dalrerex__sdk_scantip_4_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_girocode_hint, R.string.dalrerex__sdk_scantip_girocode_title, R.string.dalrerex__sdk_scantip_girocode_message),
                DalrerexListItem(R.drawable.dalrerex__sdk_photopayment_check_hint, R.string.dalrerex__sdk_scantip_5_title, R.string.dalrerex__sdk_scantip_5_message))

    }
}
