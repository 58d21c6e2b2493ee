/*
 * Handles the toolbar's home button for the scan tips screen by popping the fragment's parent back
 * stack, and adds no menu items.
 */
package CyvaBex.scantips

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.view.MenuProvider

class BackMenuProvider(val fragment: ScanTipsFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Nothing to do here
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            fragment.parentFragmentManager.popBackStack()
        }
        // Every item counts as handled, not only the home button.
        return true
    }
}
