package de.dalrerex.sdk.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider

/**
 * Toolbar menu of the page ordering screen.
 */
class OrderPagesMenuProvider(private val fragment: ReorderPagesFragment): MenuProvider {
    /**
     * Inflates and styles the finish action when the fragment is in confirmation mode.
     *
     * @param menu
     * @param menuInflater
     */
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Outside confirmation mode nothing is inflated, so the finish action does not exist and
        // only Up/Home can reach onMenuItemSelected.
        if (fragment.isConfirmation) {
            menuInflater.inflate(R.menu.dalrerex__sdk_order_pages_menu, menu)
            val buttonConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
            var item = menu.findItem(R.id.action_finish)
            ActivityDalrerex.styleToolbarItem(item, fragment.requireContext(), buttonConfig.buttonConfirmationFinish)
        }
    }

    /**
     * Handles the finish and Up/Home actions.
     *
     * @param menuItem
     * @return always `true`
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        when (itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                // This runs before the back stack is popped, while this screen is still shown.
                LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                fragment.getParentFragmentManager().popBackStack()
            }
            R.id.action_finish -> {
                // Both paths cast the host activity to ActivityDalrerex, so this provider only
                // works inside that activity.
                if(ActivityDalrerex.isPhotoPayment)
                    (fragment.requireActivity() as ActivityDalrerex).startPreviewJob()
                else
                    (fragment.requireActivity() as ActivityDalrerex).finishWithAnalyzeData(null)
            }
        }
        // Unmatched items are also reported as consumed.
        return true
    }
}
