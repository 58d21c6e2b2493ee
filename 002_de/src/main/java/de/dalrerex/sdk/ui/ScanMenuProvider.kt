/*
 * Builds and handles the scan screen's toolbar from the static ActivityDalrerex scanner
 * configuration. The capture mode item reads and flips the shared
 * DeviceConfig.bAutomatischAusloesen flag, restyles its icon to match and writes the configuration
 * on a background coroutine. The scan tips item pushes ScanTipsFragment onto the back stack. Up
 * either pops back from a rescan or added page, or cancels the whole activity.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import CyvaBex.scantips.ScanTipsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Toolbar menu of the scan screen.
 */
class ScanMenuProvider(private val scanFragment: ScanFragment): MenuProvider {
    /**
     * Inflates the capture mode and scan tips actions if at least one of them is enabled.
     *
     * @param menu
     * @param menuInflater
     */
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // When neither option is enabled, nothing is inflated and only the Up/Home action can
        // reach onMenuItemSelected.
        if (ActivityDalrerex.documentScannerConfiguration.allowCaptureModeSetting ||
            ActivityDalrerex.documentScannerConfiguration.scanTips != null) {
            menuInflater.inflate(R.menu.dalrerex__sdk_scan_menu, menu)

            // Capture Mode Menu
            val captureModeMenuItem = menu.findItem(R.id.action_captureMode)
            // A hidden capture mode item is still styled below, because the item exists whenever
            // the menu is inflated.
            captureModeMenuItem.isVisible = ActivityDalrerex.documentScannerConfiguration.allowCaptureModeSetting

            val buttonConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
            // The icon shows the current flag, e.g. a flag of true picks buttonScanAutoCaptureOn.
            val scanAutoCaptureButton =
                if (DeviceConfig.bAutomatischAusloesen)
                    buttonConfig.buttonScanAutoCaptureOn
                else
                    buttonConfig.buttonScanAutoCaptureOff
            ActivityDalrerex.styleToolbarItem(captureModeMenuItem, scanFragment.requireContext(), scanAutoCaptureButton)

            // The help item is made visible only when scan tips are configured.
            if (ActivityDalrerex.documentScannerConfiguration.scanTips != null) {
                val item = menu.findItem(R.id.action_scan_help)
                item.isVisible = true

                val scanTips = ActivityDalrerex.documentScannerConfiguration.scanTips!!
                ActivityDalrerex.styleToolbarItem(item, scanFragment.requireContext(), scanTips.toolbarItem)
            }
        }
    }

    /**
     * Handles the Up/Home, capture mode and scan tips actions.
     *
     * @param menuItem
     * @return always `true`
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when(val id = menuItem.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                // A rescan or added page returns to the previous fragment, while a first scan ends
                // the activity with RESULT_CANCELED.
                if (scanFragment.isRescan || scanFragment.isAddPage) {
                    //abgebrochen
                    scanFragment.parentFragmentManager.popBackStack()
                } else {
                    (scanFragment.requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
                    (scanFragment.requireActivity() as ActivityDalrerex).finish()
                }
                return true
            }
            R.id.action_captureMode -> {
                // Capture Mode
                DeviceConfig.bAutomatischAusloesen =
                    !DeviceConfig.bAutomatischAusloesen
                // Restyled after the toggle, so a flag flipped from false to true now shows
                // buttonScanAutoCaptureOn.
                val buttonConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
                val scanAutoCaptureButton =
                    if (DeviceConfig.bAutomatischAusloesen)
                        buttonConfig.buttonScanAutoCaptureOn
                    else
                        buttonConfig.buttonScanAutoCaptureOff
                ActivityDalrerex.styleToolbarItem(menuItem, scanFragment.requireContext(), scanAutoCaptureButton)
                // The write runs off the main thread in a scope not tied to the fragment; a failed
                // write is only logged, and the in-memory flag stays toggled.
                CoroutineScope(Dispatchers.IO).launch {
                    if (!DeviceConfig.write()) {
                        Logger.error(("FragmentScan DeviceConfig.write() failed"))
                    }
                }
                return true
            }
            // Added to the back stack so Back returns from the tips to the scan screen.
            R.id.action_scan_help -> {
                // view scan tips
                scanFragment.parentFragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(
                        R.id.fragment_container_view,
                        ScanTipsFragment::class.java,
                        null,
                        null
                    )
                    .addToBackStack(null)
                    .commit()
            }
        }

        // Reached by the help action and by any unmatched id, so every selection reports itself as
        // handled.
        return true
    }
}
