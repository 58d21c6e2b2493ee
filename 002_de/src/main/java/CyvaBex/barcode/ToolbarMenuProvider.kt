package CyvaBex.barcode

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import de.dalrerex.sdk.ui.FilterFragment

/** Menu provider that forwards the Up (home) button to the owner fragment. */
class ToolbarMenuProvider(val owner: FilterFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
    }

    /**
     * Returns true for every item, so items other than home are consumed with no action.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            owner.onBackRequested()
        }
        return true
    }
}
