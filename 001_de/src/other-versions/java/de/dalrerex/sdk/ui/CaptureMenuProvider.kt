/*
 * Supplies ScanFragment's toolbar menu: it inflates the scan menu only when the capture-mode
 * toggle is allowed or scan tips are configured, and styles each shown item from the shared
 * scanner configuration. Item clicks either go back or cancel, flip the auto-capture flag and
 * persist it off the main thread, or open the tips screen.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import CyvaBex.tips.TipsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CaptureMenuProvider(private val fragment: ScanFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        if (ActivityDalrerex.documentScannerConfiguration.allowCaptureModeSetting || ActivityDalrerex.documentScannerConfiguration.scanTips != null) {
            menuInflater.inflate(R.menu.scan_menu, menu)
            // The capture-mode item exists whenever the menu is inflated, since scan tips alone
            // can trigger inflation, so it is hidden rather than left out when the toggle is
            // disallowed.
            menu.findItem(R.id.action_captureMode).also {
                it.isVisible = ActivityDalrerex.documentScannerConfiguration.allowCaptureModeSetting
                val buttonConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
                val buttonScanAutoCapture = if (DeviceConfig.bAutomatischAusloesen) buttonConfig.buttonScanAutoCaptureOn else buttonConfig.buttonScanAutoCaptureOff
                ActivityDalrerex.styleToolbarItem(it, fragment.requireContext(), buttonScanAutoCapture)
            }
            if (ActivityDalrerex.documentScannerConfiguration.scanTips != null) {
                menu.findItem(R.id.action_scan_help).also {
                    it.isVisible = true
                    ActivityDalrerex.styleToolbarItem(it, fragment.requireContext(), ActivityDalrerex.documentScannerConfiguration.scanTips!!.toolbarItem)
                }
            }
        }
    }

    /*
     * Called when a menu item is selected.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
// Validate and handle the selected menu item
        val menuId = menuItem.itemId
        if (menuId == android.R.id.home) {
// the home button
            if (fragment.hideImportButton || fragment.addPageMode) {
// go back to the previous fragment instead of closing the activity
                fragment.parentFragmentManager.popBackStack()
            } else {
// cancel pressed
                (fragment.requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
                (fragment.requireActivity() as ActivityDalrerex).finish()
            }
            return true
        }
        if (menuId == R.id.action_captureMode) {
            // The flag is flipped first so the restyle below picks the icon for the new state,
            // e.g. true becomes false and buttonScanAutoCaptureOff is shown.
            DeviceConfig.bAutomatischAusloesen = !DeviceConfig.bAutomatischAusloesen
            val buttonConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
            val buttonScanAutoCapture = if (DeviceConfig.bAutomatischAusloesen) buttonConfig.buttonScanAutoCaptureOn else buttonConfig.buttonScanAutoCaptureOff
            ActivityDalrerex.styleToolbarItem(menuItem, fragment.requireContext(), buttonScanAutoCapture)
            // DeviceConfig.write runs on an IO thread in a new scope that nothing keeps, so the
            // click returns at once; a failed write is only logged and the in-memory flag stays
            // toggled.
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                val res = DeviceConfig.write()
                if (!res) Logger.error("FragmentScan DeviceConfig.write() failed")
            }
            return true
        }
        if (menuId == R.id.action_scan_help) {
            // Swaps the tips screen into fragment_container_view and adds the transaction to the
            // back stack, so Back returns to the scanner.
            fragment.parentFragmentManager.beginTransaction().setReorderingAllowed(true).replace(R.id.fragment_container_view, TipsFragment::class.java, null, null).addToBackStack(null).commit()
            return true
        }
        // Returning true marks every item as handled, including unmatched ones.
        return true
    }
}
