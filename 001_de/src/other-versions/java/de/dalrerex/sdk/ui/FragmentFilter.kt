/*
 * Lets the user pick a color filter for the current scanned page, preview it, and optionally apply
 * it to every page when leaving. After the view is created, a background job prepares the page's
 * preview images; on success a horizontal thumbnail strip is built, and each tap converts the
 * current page through ImageManager and reloads the preview. The device back button and the home
 * button both go through handleBackpress, which first waits for filterAllPagesAsync when the
 * all-pages checkbox is checked. Setup failures go through closeDueToError, which sets a flag so
 * later handlers skip their work, shows an alert and pops the fragment.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.databinding.FragmentFilterBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentFilter : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView; every !! access assumes the view is still
     * alive.
     */
    private var mViewBinding: FragmentFilterBinding? = null
    /**
     * Outlives the view: alerts, loadFilter and the all-pages filtering launched here keep running
     * after onDestroyView and are only cancelled in onDestroy.
     */
    private val mScope: CoroutineScope = MainScope()
    // Conversions share ImageManager's current page, so they run one at a time.
    private val mConvertDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Currently selected color mode
     */
    private var mSelectedColorMode: Int = 0

    //fragment was closed due to error, do not perform operations on this after
    private var mClosedDueToError = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Z-axis shared transition, played forward on enter and backward on return.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, /* forward= */ true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, /* forward= */ false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        requireActivity().setTitle(getString(R.string.filter))
        // Inflated without a parent, and the root is returned for the fragment to attach.
        mViewBinding = FragmentFilterBinding.inflate(layoutInflater)
        return mViewBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every setup step below reads or writes the binding created in onCreateView.
        setupImageView()
        setupThumbnailView()
        setupCheckbox()
        loadMenu()
        loadColorsOnDemand()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The image view is released and the adapter detached before the binding is dropped, so
        // the view no longer holds the adapter whose click listener captures this fragment.
        mViewBinding!!.imageView.destroy()
        mViewBinding!!.thumbnailView.adapter = null
        mViewBinding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending conversion, filtering or error-alert coroutine still running in
        // mScope.
        mScope.cancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // required to handle backpress on the device
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackpress()
            }
        }
        // Enabled from the start and tied to this fragment's lifecycle, so it intercepts every
        // device back press until the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }


    /**
     * Set custom color configs if configured by user
     */
    private fun loadColorsOnDemand() {

        val context = requireContext()
        val config = ActivityDalrerex.documentScannerConfiguration

        // The checkbox tint changes only when colorSecondary is configured; otherwise it keeps its
        // default tint.
        config.colorConfig.colorSecondary?.let {
            val tintColor = Extensions.getDalrerexColor(context, it)
            mViewBinding!!.checkboxFilterAll.buttonTintList =
                ColorStateList.valueOf(tintColor)
        }
    }

    /**
     * Setting up the navigation menu
     */
    private fun loadMenu() {
        val menuHost: MenuHost = requireActivity()

        val provider: MenuProvider = object : MenuProvider {
            // No items are added; the provider only reacts to the home/up selection.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {

            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {

                when (menuItem.itemId) {
                    android.R.id.home -> {
                        handleBackpress()
                        return true
                    }
                }

                // Returns true for every selected item, so each one is treated as handled here.
                return true
            }
        }
        // The provider is active only while the view is RESUMED and is removed with the view's
        // lifecycle.
        menuHost.addMenuProvider(provider, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Setting up the checkbox to apply the filter to all pages
     */
    private fun setupCheckbox() {
        // With a single page the checkbox keeps its inflated visibility, so applying to all pages
        // is offered only for two or more pages.
        if (Document.pageCount() > 1) {
            mViewBinding!!.checkboxFilterAll.visibility = View.VISIBLE
        }
    }

    /**
     * Loading the image view
     */
    private fun setupImageView() {
        // The preview is locked to the current page and shows no page number.
        mViewBinding!!.imageView.setPreserveState()
        mViewBinding!!.imageView.setDisablePageChange()
        mViewBinding!!.imageView.loadAktImage()
        mViewBinding!!.imageView.hidePageNumber()
    }

    /**
     * Synchronizes image for preview and setup for thumbnail view
     */
    private fun setupThumbnailView() {
        // Horizontal, not reversed: the thumbnails run left to right.
        val linearLayoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)

        mViewBinding!!.thumbnailView.layoutManager = linearLayoutManager
        //prepare the images for the preview
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            //synchronize aktOrg to aktOrgCut
            if (!ImageManager.storeAktToOrgCut()) {
                val message = getString(R.string.error_loading_page)
                // The flag is set synchronously inside closeDueToError, and return@launch ends the
                // job, so the completion handler sees the flag and builds no thumbnails.
                closeDueToError(message, "FragmentFilter storeAktToOrgCut() failed")
                return@launch
            }
            // Reached only when storeAktToOrgCut succeeded.
            if (!ImageManager.loadPreviewImage()) {
                val message = getString(R.string.error_loading_page)
                closeDueToError(
                    message,
                    "FragmentFilter loadPreviewImage() failed"
                )
                return@launch
            }
        }.invokeOnCompletion { cause ->
            // closeDueToError sets this flag inside the job before it returns, so it is already
            // true when this handler runs. The thumbnail list is then never built for a fragment
            // that is being closed, nor after the view was destroyed (job cancelled).
            if (mClosedDueToError || cause != null) {
                return@invokeOnCompletion
            }
            //load the thumbnail view
            requireActivity().runOnUiThread {
                // Passed as an out-parameter and filled with the current page's mode by
                // getColorModeAktPage.
                val colorMode = ColorMode()
                if (!ImageManager.getColorModeAktPage(colorMode)) {
                    val message = getString(R.string.error_loading_page)
                    closeDueToError(
                        message,
                        "FragmentFilter getColorModeAktPage($colorMode) failed"
                    )
                    return@runOnUiThread
                }
                // The selection starts at the page's current mode, so the matching thumbnail is
                // highlighted and "apply to all" uses it unless the user taps another filter.
                mSelectedColorMode = colorMode.mColorMode
                val adapter = FilterThumbnailAdapter(object : OnFilterItemClickListener {
                    override fun onFilterItemClick(item: FilterThumbnailModel) {
                        // Stored before converting, so a later back press with the checkbox
                        // checked applies the last tapped filter to the other pages.
                        mSelectedColorMode = item.filter
                            loadFilter(mSelectedColorMode)
                    }
                }, mSelectedColorMode)

                mViewBinding!!.thumbnailView.adapter = adapter
                // Brings the thumbnail of the current mode into view.
                mViewBinding!!.thumbnailView.smoothScrollToPosition(
                    adapter.getItemPosition(
                        mSelectedColorMode
                    )
                )
            }
        }
    }

    /**
     * May be called from the IO job; the flag is set at once, while the alert and the pop run on
     * the main thread via mScope.
     */
    private fun closeDueToError(message: String, debugMessage: String) {
        mClosedDueToError = true
        mScope.launch {
            AlertHandler.showError(
                requireActivity(),
                message,
                debugMessage
            )
            parentFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * Handles back press in this fragment
     */
    private fun handleBackpress() {
        // When unchecked, only the current page has been converted (by loadFilter), so the
        // fragment pops right away.
        if (mViewBinding!!.checkboxFilterAll.isChecked) {
            //wait for all changes to be applied and then finish the current fragment
            filterAllPagesAsync().invokeOnCompletion {
                // The handler runs on success, on a caught failure and on cancellation, so the
                // fragment pops in every case.
                parentFragmentManager.popBackStack()
            }
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Applies the selected filter to all pages
     */
    private fun filterAllPagesAsync() = mScope.async {
        //apply filter on all pages
        val progressDialog = ProgressDialog(
            requireActivity(),
            getString(R.string.processing_pages),
            false
        )
        // Any Exception in this block is caught and reported below, so the Deferred completes
        // normally and handleBackpress still pops.
        try {
            progressDialog.show(requireActivity())
            withContext(mConvertDispatcher) {
                // Pages are numbered from 1, matching the 1..pageCount loop.
                val pageCount = Document.pageCount()
                // Remembered so this page can be skipped and shown again after the loop.
                val actIndex = ImageManager.nAktPage()
                // Example: pageCount 4, actIndex 2 converts pages 1, 3 and 4, with progress values
                // 25, 50, 75 and 100.
                for (i in 1..pageCount) {
                    //update progress
                    requireActivity().runOnUiThread {
                        // Progress is posted before the skip check, so the bar still reaches 100
                        // when the last page is the current one.
                        progressDialog.setProgress(((i.toDouble() / pageCount) * 100).toInt())
                    }
                    if (i == actIndex) {
                        // The current page was already converted by loadFilter when the user
                        // tapped a filter.
                        continue
                    }
                    // goToPage changes ImageManager's shared current page, which is why this loop
                    // runs on the serial conversion dispatcher.
                    ImageManager.goToPage(i)
                    ImageManager.convertAktImage(
                        mSelectedColorMode
                    )

                }
                // Moves ImageManager back to the page that is previewed.
                ImageManager.goToPage(actIndex)
            }
            progressDialog.hide(requireActivity())

        } catch (ex: Exception) {
            // The dialog is hidden before the alert so the error is not shown underneath it.
            progressDialog.hide(requireActivity())
            AlertHandler.showError(
                requireActivity(),
                getString(R.string.error_filtering_page),
                "FragmentFilter filterAllPagesAsync() Exception: ${ex.message}"
            )
        }
    }

    /**
     * Applies the given filter and reloads the image preview
     */
    private fun loadFilter(filter: Int) = mScope.launch {
        // Shown on the main thread before the work switches to the conversion dispatcher.
        mViewBinding!!.imageView.showProgressIndicator()
        withContext(mConvertDispatcher) {
        // Serialized with filterAllPagesAsync, so a tap cannot convert while the loop is switching
        // pages.
        if (!ImageManager.convertAktImage(
                filter
            )) {
            val message = getString(R.string.error_loading_page)
                AlertHandler.showError(
                    requireActivity(),
                    message,
                    "FragmentFilter convertAktImage($filter) failed",
                )
        } else {
            // The preview is reloaded only after a successful conversion.
            if(!mViewBinding!!.imageView.loadImage()){
                val message = getString(R.string.error_loading_page)
                AlertHandler.showError(
                    requireActivity(),
                    message,
                    "FragmentFilter loadFilter() imageView.loadImage() failed",
                )
            }
        }
    }
        // Runs back on the main thread after withContext returns, whether the conversion succeeded
        // or failed.
        mViewBinding!!.imageView.hideProgressIndicator()
    }
}
