/*
 * Shows one scanned page in an editor where the user can rotate it, open a filter screen, delete
 * it or all pages, or end the host activity with RESULT_OK. The view binding exists from
 * onCreateView until onDestroyView, and every handler reaches it through a non-null assertion, so
 * each handler assumes the view is present. Page work (loading, rotating, deleting) is launched on
 * a main-thread scope: the heavy call switches to Dispatchers.Default, and the main thread hides
 * the progress indicator afterwards. Colours come from the theme and can be overridden at runtime
 * by the colour config in ActivityDalrerex's shared scanner configuration. Navigation goes through
 * the parent fragment manager: the filter screen is pushed onto the back stack, and deleting the
 * last page or all pages pops back.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.Extensions.getDalrerexColor
import de.dalrerex.sdk.ui.databinding.FragmentEditImageBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FragmentEditImage is responsible for displaying and editing a single image.
 * Users can delete, rotate, filter, or finish editing the image.
 */
class FragmentEditImage : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; any `!!` access outside that window
     * throws.
     */
    private var mViewBinding: FragmentEditImageBinding? = null
    /**
     * Owned by the fragment, not by its view: it is cancelled only in onDestroy, not when the view
     * is destroyed, so it spans view recreation after returning from the filter screen.
     */
    private val mScope = MainScope()

    /**
     * Lifecycle callback for fragment creation.
     * Sets up transitions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forward is true for entering and false for returning, so the page scales in when shown
        // and back out when popped.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    /**
     * Creation of the view, including the binding and actionbar handling.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // An empty title leaves only the menu items on the action bar. The `!!` requires a host
        // AppCompatActivity that has a support action bar; otherwise it throws.
        requireActivity().title = ""
        (requireActivity() as AppCompatActivity).supportActionBar!!.show()

        // Inflated without a parent and not attached; the fragment manager attaches the returned
        // root itself.
        mViewBinding = FragmentEditImageBinding.inflate(layoutInflater)
        return mViewBinding!!.root
    }

    /**
     * Called after the view has been created.
     * Loads the image, toolbars, and menu.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // loadImage only launches a coroutine and returns at once, so the toolbar and menu are set
        // up while the page loads. Colour overrides run last, after the toolbar background and
        // menu provider are in place.
        loadImage()
        loadBottomToolbar()
        loadMenu()
        loadColorsOnDemand()
    }


    /**
     * Loads colors for the UI elements at runtime, if configured in the SDK settings.
     */
    private fun loadColorsOnDemand() {
        val context = requireContext()
        // Each colour is nullable; null leaves the theme colour in place, and only non-null
        // entries are applied.
        with(ActivityDalrerex.documentScannerConfiguration.colorConfig) {
            colorBottomBarBackground?.let {
                // Tints the shape drawable that loadBottomToolbar installed rather than replacing
                // it, so the drawable and its shadow stay.
                mViewBinding!!.toolbarBottom.backgroundTintList =
                    ColorStateList.valueOf(
                        context.getDalrerexColor(it)
                    )
            }
            colorBottomBarForeground?.let {
                val fgColor = context.getDalrerexColor(it)
                // Each of the four buttons gets the same colour for text and icon. The
                // MaterialButton casts are needed for iconTint and throw if the layout uses
                // another view type.
                mViewBinding!!.cropButton.setTextColor(
                    ColorStateList.valueOf(
                        fgColor
                    )
                )
                (mViewBinding!!.cropButton as MaterialButton).iconTint =
                    ColorStateList.valueOf(fgColor)
                mViewBinding!!.rotateButton.setTextColor(
                    ColorStateList.valueOf(
                        fgColor
                    )
                )
                (mViewBinding!!.rotateButton as MaterialButton).iconTint =
                    ColorStateList.valueOf(fgColor)
                mViewBinding!!.filterButton.setTextColor(
                    ColorStateList.valueOf(
                        fgColor
                    )
                )
                (mViewBinding!!.filterButton as MaterialButton).iconTint =
                    ColorStateList.valueOf(fgColor)
                mViewBinding!!.orderPageButton.setTextColor(
                    ColorStateList.valueOf(fgColor)
                )
                (mViewBinding!!.orderPageButton as MaterialButton).iconTint =
                    ColorStateList.valueOf(fgColor)
            }
        }
    }

    /**
     * Initializes the bottom toolbar with rotate and filter buttons.
     * Buttons visibility depends on SDK configuration.
     */
    private fun loadBottomToolbar() {
        // bottombar background
        val shapeAppearanceModel = ShapeAppearanceModel.builder()
            .build()

        // A ShapeAppearanceModel built with no edits gives the default square corners. The fill
        // comes from the theme attribute, and the shadow offset and radius are converted from 4dp
        // and 8dp to pixels.
        val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel).apply {
            fillColor = ColorStateList.valueOf(
                Extensions.getColorResCompat(
                    requireContext(),
                    R.attr.dalrerex_colorBottomBarBackground
                )
            )
            shadowVerticalOffset = Helper.dpToPx(4)
            shadowRadius = Helper.dpToPx(8)
            // Compat mode ALWAYS makes the drawable paint its own shadow instead of relying on
            // view elevation.
            shadowCompatibilityMode = MaterialShapeDrawable.SHADOW_COMPAT_MODE_ALWAYS
        }
        mViewBinding!!.toolbarBottom.background = shapeDrawable

        // The config flags decide visibility, and a click listener is attached only to a button
        // that ends up visible.
        mViewBinding!!.rotateButton.isVisible =
            ActivityDalrerex.documentScannerConfiguration.pageEditConfig.allowPageRotation
        mViewBinding!!.rotateButton.let { rotateButton ->
            if (rotateButton.isVisible) {
                rotateButton.setOnClickListener {
                    rotatePage()
                }
            }
        }

        mViewBinding!!.filterButton.isVisible =
            ActivityDalrerex.documentScannerConfiguration.pageEditConfig.allowPageFilter
        mViewBinding!!.filterButton.let { filterButton ->
            if (filterButton.isVisible) {
                filterButton.setOnClickListener {
                    openFilter()
                }
            }
        }

        // hide complete toolbar if both buttons are hidden
        if (mViewBinding!!.rotateButton.isGone && mViewBinding!!.filterButton.isGone) {
            // Only rotate and filter are checked. For example, allowPageRotation=false together
            // with allowPageFilter=false hides the whole bar.
            mViewBinding!!.toolbarBottom.isGone = true
        }
    }

    /**
     * Sets up the top menu with delete and finish options.
     */
    private fun loadMenu() {
        // Tied to viewLifecycleOwner at RESUMED, so the items appear only while this fragment is
        // resumed and are removed with its view without an explicit removeMenuProvider call.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Add menu items here
                menuInflater.inflate(R.menu.editimage_menu, menu)

                // setting custom color for menu texts, if configured
                with(ActivityDalrerex.documentScannerConfiguration.colorConfig) {
                    colorTopBarForeground?.let {
                        val fgColor = requireContext().getDalrerexColor(it)

                        // Both ids must exist in editimage_menu. The span runs from 0 to the title
                        // length with no flags, colouring the whole title, including when the item
                        // sits in the overflow menu.
                        val itemDelete = menu.findItem(R.id.action_delete)
                        val sDelete = SpannableString(itemDelete.title)
                        sDelete.setSpan(
                            ForegroundColorSpan(fgColor),
                            0,
                            sDelete.length,
                            0
                        )
                        itemDelete.title = sDelete

                        val itemFinish = menu.findItem(R.id.action_finish)
                        val sFinish = SpannableString(itemFinish.title)
                        sFinish.setSpan(
                            ForegroundColorSpan(fgColor),
                            0,
                            sFinish.length,
                            0
                        )
                        itemFinish.title = sFinish
                    }
                }
            }

            // Returns true for every id, including unknown ones, so the event is reported as
            // handled in every case.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Validate and handle the selected menu item
                val id = menuItem.itemId
                when (id) {
                    R.id.action_delete -> {
                        deletePagesClick()
                        return true
                    }
                    // The casts require the host to be ActivityDalrerex; the activity closes with
                    // RESULT_OK.
                    R.id.action_finish -> {
                        (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_OK)
                        (requireActivity() as ActivityDalrerex).finish()
                        return true
                    }
                    // The Up arrow pops this fragment off the parent back stack.
                    android.R.id.home -> {
                        parentFragmentManager.popBackStack()
                        return true
                    }
                    else -> {
                        return true
                    }
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Loads the current image on a background coroutine.
     */
    private fun loadImage() = mScope.launch {
        // A false result from loadImage is reported to the user, while an exception is only
        // logged, unlike the delete and rotate actions, which show an error.
        try {
            mViewBinding!!.imageView.showProgressIndicator()
            withContext(Dispatchers.Default) {
                if (!mViewBinding!!.imageView.loadImage()) {
                    AlertHandler.showError(
                        requireActivity(),
                        getString(R.string.error_loading_page),
                        logText = "FragmentEditImage loadImage() failed"
                    )
                }
            }
            mViewBinding!!.imageView.hideProgressIndicator()
        } catch (e: Exception) {
            Logger.error("FragmentEditImage loadImage() Exception: ${e.message}")
        }
    }

    /**
     * Handles the delete click.
     * If only one page exists, deletes the current page.
     * Otherwise, asks the user whether to delete the current or all pages.
     */
    private fun deletePagesClick() {
        // A count of exactly 1 deletes without asking. Any other count, such as 3, opens a
        // two-item choice dialog.
        if (Document.pageCount() == 1) {
            // only 1 page in document, just delete it
            deleteAktPage()
        } else {
            val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
            // Index 0 is the current page and any other index (here only 1) is all pages. The
            // empty negative listener only dismisses the dialog.
            val alert = builder.setItems(
                arrayOf(
                    getString(R.string.delete_current_page),
                    getString(R.string.delete_all_pages)
                )
            ) { _: DialogInterface, i: Int ->
                if (i == 0) {
                    deleteAktPage()
                } else {
                    deleteAllPages()
                }
            }.setNegativeButton(getString(de.dalrerex.sdk.R.string.cancel)) { _: DialogInterface, _: Int -> }
                .create()

            // getButton returns a button only after show() has built the dialog's views, so
            // recolouring has to follow show().
            alert.show()

            // Change colors of dialog texts
            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(requireContext().getDalrerexColor(it))
            }
        }
    }

    /**
     * Deletes the currently selected page on a background coroutine.
     */
    private fun deleteAktPage() = mScope.launch {
        try {
            var rcDelete = false
            mViewBinding!!.imageView.showProgressIndicator()
            withContext(Dispatchers.Default) {
                // rcDelete is assigned inside the block and read only after withContext returns,
                // so the read always sees the result. The page index comes from nAktPage at that
                // moment.
                rcDelete = ImageManager.removePage(ImageManager.nAktPage())
            }
            mViewBinding!!.imageView.hideProgressIndicator()
            if (rcDelete) {
                // If pages remain (for example 3 becoming 2), the view reloads its image and page
                // number on the main thread. If none remain, there is nothing to edit, so the
                // screen pops back.
                if (Document.pageCount() > 0) {
                    mViewBinding!!.imageView.loadImage()
                    mViewBinding!!.imageView.updatePageNumber()
                } else { // last page deleted
                    parentFragmentManager.popBackStack()
                }
            } else {
                // A false result from removePage and a thrown exception show the same user message
                // with different log texts.
                AlertHandler.showError(
                    requireActivity(),
                    getString(R.string.error_deleting_page),
                    logText = "FragmentEditImage deleteAktPage() ImageManager.removePage(${ImageManager.nAktPage()} failed"
                )
            }
        } catch (e: Exception) {
            AlertHandler.showError(
                requireActivity(),
                getString(R.string.error_deleting_page),
                logText = "FragmentEditImage deleteAktPage() Exception: ${e.message}"
            )
        }
    }

    /**
     * Deletes all pages on a background coroutine.
     */
    private fun deleteAllPages() = mScope.launch {
        try {
            mViewBinding!!.imageView.showProgressIndicator()
            withContext(Dispatchers.Default) {
                // freeAllPages returns nothing checked here, so the screen always pops back unless
                // the call throws.
                ImageManager.freeAllPages()
            }
            mViewBinding!!.imageView.hideProgressIndicator()
            parentFragmentManager.popBackStack()
        } catch (e: Exception) {
            AlertHandler.showError(
                requireActivity(),
                getString(R.string.error_deleting_page),
                logText = "FragmentEditImage deleteAllPages() Exception: ${e.message}"
            )
        }
    }

    /**
     * Rotates the current page on a background coroutine.
     */
    @Synchronized
    private fun rotatePage() = mScope.launch {
        try {
            var rcRotate = false
            mViewBinding!!.imageView.showProgressIndicator()
            withContext(Dispatchers.Default) {
                // The image is reloaded only after a successful rotation, so the view shows the
                // rotated page. Both failure paths show the same message with distinct log texts.
                rcRotate = ImageManager.rotatePage(1)
                if (rcRotate) {
                    if (!mViewBinding!!.imageView.loadImage()) {
                        AlertHandler.showError(
                            requireActivity(),
                            getString(R.string.error_rotating_page),
                            logText = "FragmentEditImage rotatePage() imageView.loadImage() returned false"
                        )
                    }
                } else {
                    AlertHandler.showError(
                        requireActivity(),
                        getString(R.string.error_rotating_page),
                        logText = "FragmentEditImage rotatePage() ImageManager.rotatePage(1) returned false"
                    )
                }
            }
            mViewBinding!!.imageView.hideProgressIndicator()
        } catch (e: Exception) {
            AlertHandler.showError(
                requireActivity(),
                getString(R.string.error_rotating_page),
                logText = "FragmentEditImage rotatePage() Exception: ${e.message}"
            )
        }
    }

    /**
     * Opens the page filter fragment.
     */
    private fun openFilter() {
        // Reordering lets the fragment manager optimise the transaction. replace destroys this
        // fragment's view, and addToBackStack lets a pop recreate it, which reruns onViewCreated
        // and reloads the page.
        val fragTrans: FragmentTransaction = parentFragmentManager.beginTransaction()
        fragTrans.setReorderingAllowed(true)
        fragTrans.replace(R.id.fragment_container_view, FragmentFilter::class.java, null, null)
        fragTrans.addToBackStack(null)
        fragTrans.commit()
    }

    /**
     * Cleanup when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The image view is released while the binding still references it; after this line the
        // view is no longer reachable from this fragment.
        mViewBinding!!.imageView.destroy()
        mViewBinding = null
    }

    /**
     * Cancels all coroutines when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any load, delete or rotate job still running in the scope.
        mScope.cancel()
    }
}
