/*
 * Toolbar menu for the page reordering screen. The finish action, styled from the button
 * configuration, appears only in confirmation mode. Selecting it either launches document analysis
 * on the main thread for photo payment or ends the activity with its result. The Up button passes
 * the current page index to imageGoToPage and pops the back stack.
 */
package de.dalrerex.sdk.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/*
Class Name: DocumentMenuProvider
*/

class DocumentMenuProvider(fragment: ReorderPagesFragment) : MenuProvider {
    private val fragment: ReorderPagesFragment

    init {
        this.fragment = fragment
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Outside confirmation mode the menu stays empty, so the finish action cannot be selected.
        if (fragment.confirmationMode) {
            menuInflater.inflate(R.menu.order_pages_menu, menu)
            var buttonConfig = ActivityDalrerex.documentScannerConfiguration
                .buttonConfig
            ActivityDalrerex.styleToolbarItem(
                menu.findItem(R.id.action_finish),
                fragment.requireContext(),
                buttonConfig.buttonConfirmationFinish
            )
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {

        val id = menuItem.itemId

        if (id == R.id.action_finish) {
            if (ActivityDalrerex.isPhotoPayment) {
                val activity = fragment.requireActivity() as ActivityDalrerex
                val coroutineScope = MainScope()
                coroutineScope.launch { DocumentAnalysisTask(activity, null).run() }
            }
            else (fragment.requireActivity() as ActivityDalrerex).finishWithResult()
        } else if (id == android.R.id.home) {
            ImageManager
            LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
            fragment.parentFragmentManager.popBackStack()
        }
        // Returns true for every item, including ones it does not recognise.
        return true
    }
}
