/*
 * Supplies the toolbar menu for the page cropping screen. It inflates and styles three actions,
 * enables them from the fragment's menuRefreshNeeded flag, and handles the selections. Expanding
 * resets the crop corners, and snapping fills them from ImageManager's screen points. Finishing
 * cuts the current page on an IO coroutine, then either pops back or re-enables the action on the
 * main thread. Each action reads the crop view through the fragment's binding, so it expects the
 * fragment's view to exist.
 */
package de.dalrerex.sdk.ui

import android.graphics.PointF
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import androidx.lifecycle.lifecycleScope
import CyvaBex.barcode.LicenseCheckCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CroppingMenuProvider(private val fragment: PageCroppingFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.dalrerex__sdk_crop_menu, menu)
        val buttonConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
        ActivityDalrerex.styleToolbarItem(
            menu.findItem(R.id.action_full_rect),
            fragment.requireContext(),
            buttonConfig.buttonCropExpand
        )
        ActivityDalrerex.styleToolbarItem(
            menu.findItem(R.id.action_load_crop),
            fragment.requireContext(),
            buttonConfig.buttonCropSnap
        )
        ActivityDalrerex.styleToolbarItem(
            menu.findItem(R.id.action_finish),
            fragment.requireContext(),
            buttonConfig.buttonCropFinish
        )
    }

    override fun onPrepareMenu(menu: Menu) {
        super.onPrepareMenu(menu)
        // All three actions share one enabled state, which is read from the fragment's flag each
        // time the menu is prepared.
        menu.findItem(R.id.action_full_rect).setEnabled(fragment.menuRefreshNeeded)
        menu.findItem(R.id.action_load_crop).setEnabled(fragment.menuRefreshNeeded)
        menu.findItem(R.id.action_finish).setEnabled(fragment.menuRefreshNeeded)
    }


    override fun onMenuItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                android.R.id.home -> {
                    // Goes to the page number the library reports as current, then leaves the
                    // cropping screen, as the reorder screen's back handler does.
                    LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                    fragment.parentFragmentManager.popBackStack()
                }

                R.id.action_full_rect -> {
                    with(fragment.binding!!) {
                        // Only the crop view changes here; nothing is passed to the library until
                        // finish.
                        cropimage.resetCorners()
                        cropimage.invalidate()
                    }
                }

                R.id.action_load_crop -> {
                    // A failed clipping calculation is only logged, and the corners below are
                    // still read from ImageManager.
                    if (!ImageManager.calcCliping()) {
                        Logger.error("FragmentCroppingPage menu load crop ImageManager.calcCliping() failed")
                    }
                    with(fragment.binding!!) {
                        cropimage.cornerPoints.clear()
                        // Each of the four corner points is shifted into view coordinates by the
                        // left and top padding; for example, a point (10, 20) with padding 16 on
                        // both sides becomes (26, 36).
                        for (i in 0..3) {
                            val point = ImageManager.getScreenPoint(i)
                            cropimage.cornerPoints.add(
                                PointF(
                                    point.x + cropimage.paddingLeft,
                                    point.y + cropimage.paddingTop
                                )
                            )
                        }
                        cropimage.resetCornersIfUnset()
                        // Edge points are recomputed from the new corners before the redraw.
                        cropimage.updateEdgePoints()
                        cropimage.invalidate()
                    }
                }

                R.id.action_finish -> {
                    // Disabling the item first stops a second tap from starting another cut while
                    // one is running. It is enabled again only on error.
                    item.setEnabled(false)
                    fragment.binding!!.progressBar.show()
                    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        var error = false
                        try {
                            val colorMode = ColorMode()
                            // The page's color mode and direction are read before the cut, so the
                            // page can be reloaded afterwards with the same settings.
                            LibHelper.imageGetColorModeAktPage(colorMode)
                            // These points have no padding, which reverses the offset added when
                            // snapping.
                            val pCropping = fragment.binding!!.cropimage.pointsWithNoPadding
                            if (ImageManager.cutImagePoints(pCropping)) {
                                if (!LibHelper.imageLoadAktPageColorMode(
                                        colorMode.mColorMode,
                                        colorMode.mDirection
                                    )
                                ) {
                                    // error is the negation of what run returns, so a true result
                                    // from LicenseCheckCoroutine lets the screen close just as a
                                    // successful crop would.
                                    error = !LicenseCheckCoroutine(
                                        fragment.context,
                                        fragment.getString(R.string.dalrerex__sdk_error_cropping_page),
                                        "FragmentPageCropping loadAktPageColorMode" + "(${colorMode.mColorMode}) returned false"
                                    ).run()
                                }
                            } else {
                                error = !LicenseCheckCoroutine(
                                    fragment.context,
                                    fragment.getString(R.string.dalrerex__sdk_error_cropping_page),
                                    "FragmentPageCropping cropManual() returned false"
                                ).run()
                            }
                        } catch (e: Exception) {
                            // An exception in any step is handled the same way as a failed cut.
                            error = !LicenseCheckCoroutine(
                                fragment.context,
                                fragment.getString(R.string.dalrerex__sdk_error_cropping_page),
                                "FragmentPageCropping cropManual() returned false"
                            ).run()
                        }
                        // The coroutine runs on Dispatchers.IO, so view changes and the pop run on
                        // the main thread, and not at all once the view is gone.
                        withContext(Dispatchers.Main) {
                            // On error the spinner hides and the item comes back so the user can
                            // try again; on success the screen pops.
                            if (error) {
                                fragment.binding!!.progressBar.hide()
                                item.setEnabled(true)
                            } else {
                                fragment.parentFragmentManager.popBackStack()
                            }
                        }
                    }
                }
            }
            // Every path returns true, including after a logged exception, so the selection is
            // always reported as handled.
            return true
        } catch (e: Exception) {
            Logger.error("FragmentPageCropping onMenuItemSelected id: ${item.itemId} Exception: $e")
        }
        return true
    }


}
