/*
 * Supplies the toolbar menu for EditImageFragment. It inflates the delete and finish items and
 * styles them from the shared scanner configuration. Each time the menu is prepared, it enables or
 * shows those items according to the fragment's current state. It sends each tap either to the
 * fragment or to the host activity. When confirmPages is set, finish opens a confirmation reorder
 * screen instead of ending the flow.
 */
package de.dalrerex.sdk.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider

// Toolbar menu of EditImageFragment
internal class EditImageMenuProvider(private val fragment: EditImageFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.dalrerex__sdk_editimage_menu, menu)
        val buttonConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
        ActivityDalrerex.styleToolbarItem(
            menu.findItem(R.id.action_delete),
            fragment.requireContext(),
            buttonConfig.buttonEditDelete
        )
        // The title is swapped to the "next" string only while it still equals the default text,
        // so any other title is kept. The change is written into the shared configuration object,
        // so it persists for later menu creations.
        if (ActivityDalrerex.documentScannerConfiguration.confirmPages
            && (buttonConfig.buttonEditFinish.title == buttonConfig.buttonEditFinishDefaultText)
        ) {
            buttonConfig.buttonEditFinish.title = fragment.getString(R.string.dalrerex__sdk_next)
        }
        ActivityDalrerex.styleToolbarItem(
            menu.findItem(R.id.action_finish),
            fragment.requireContext(),
            buttonConfig.buttonEditFinish
        )
    }

    override fun onPrepareMenu(menu: Menu) {
        super.onPrepareMenu(menu)
        // onPrepareMenu runs again whenever the menu is invalidated, so both items follow the
        // fragment's current buttonsEnabled value.
        menu.findItem(R.id.action_delete).isEnabled = fragment.buttonsEnabled
        // Delete is visible only if pageEditConfig is non-null and allows page deletion. A null
        // config hides it.
        menu.findItem(R.id.action_delete).isVisible =
            fragment.pageEditConfig?.allowPageDeletion == true
        menu.findItem(R.id.action_finish).isEnabled = fragment.buttonsEnabled
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_delete -> {
                fragment.showDeleteDialog()
            }

            R.id.action_finish -> {
                // Without confirmPages the flow ends here. Both branches cast the host activity to
                // ActivityDalrerex.
                if (!ActivityDalrerex.documentScannerConfiguration.confirmPages) {
                    if (ActivityDalrerex.isPhotoPayment) {
                        (fragment.requireActivity() as ActivityDalrerex).startPreviewJob()
                    } else {
                        (fragment.requireActivity() as ActivityDalrerex).finishWithAnalyzeData(null)
                    }
                } else {
                    // In confirmation mode, the reorder screen replaces this fragment and is added
                    // to the back stack, so pressing back returns to editing.
                    val reorderFragment = ReorderPagesFragment().also { it.isConfirmation = true }
                    val transaction = fragment.parentFragmentManager.beginTransaction()
                    transaction.setReorderingAllowed(true)
                    transaction.replace(R.id.fragment_container_view, reorderFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }

            android.R.id.home -> {
                fragment.handleClose()
            }
        }
        // True is returned for every item id, including ids not handled above, so each selection
        // is reported as consumed.
        return true
    }
}
