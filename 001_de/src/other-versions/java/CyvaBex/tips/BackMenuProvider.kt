/*
 * Adds no menu items; the Up (home) button pops the tips fragment's back stack, and every
 * selection reports itself handled by returning true.
 */
package CyvaBex.tips

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider

/*
Class Name: BackMenuProvider
*/

class BackMenuProvider(private val fragment: TipsFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.getItemId() == android.R.id.home) {
                fragment.parentFragmentManager.popBackStack()
            }
        return true
    }
}
