/*
 * Hosts the screen where the user picks a filter for the current page from a horizontal thumbnail
 * strip, and can choose to apply it to all pages on leaving. onCreateView binds the views by hand.
 * onViewCreated then starts the subsample reset and thumbnail loading on IO coroutines. When
 * loading ends, the page's color mode is read on the UI thread and the thumbnail adapter is built.
 * Every error goes through showErrorAndClose. It sets finished, shows an alert and pops the
 * fragment. Back navigation either runs FilterAllPagesTask in scope before popping, or returns to
 * the current page.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuHost
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.Document
import CyvaBex.barcode.InsetsHelper
import CyvaBex.barcode.ResetSubsampleTask
import CyvaBex.barcode.ToolbarMenuProvider
import CyvaBex.databinding.PageImageBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FilterFragment : Fragment() {

    /**
     * Non-null from a successful onCreateView until onDestroyView. Every binding!! below relies on
     * that window.
     */
    var binding: PageImageBinding? = null
    var finished = false // set once an error was shown
    /**
     * While false, leaving without the all-pages checkbox calls imageGoToPage on the current page
     * with true.
     */
    var returnToPage = false
    /**
     * Holds the page's color mode after the thumbnails load. ConvertPagesLoop reads it and treats
     * -1 as the default filter index.
     */
    var colorMode = 0
    /**
     * Main-thread scope for closing on error and for the all-pages task. It is cancelled in
     * onDestroy, not in onDestroyView.
     */
    val scope = MainScope()

    companion object {
        @JvmField
        var sharedCounter = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        (requireActivity() as ActivityDalrerex).applyDocumentTitle(ActivityDalrerex.documentScannerConfiguration.textConfig.textTitleFilterPage)
        // Inflated with no parent. The root must be a ConstraintLayout for the cast when the
        // binding is built.
        val view = layoutInflater.inflate(R.layout.dalrerex__sdk_fragment_filter, null, false)
        // id of the view that is checked last; named in the exception if it is missing
        var missingId = R.id.checkboxFilterAll
        // missingId is updated before each lookup, so the exception names the first view that is
        // not found.
        val checkboxFilterAll = ViewBindings.findChildViewById<CheckBox>(view, missingId)
        if (checkboxFilterAll != null) {
            missingId = R.id.checkboxFilterAllLayout
            val checkboxFilterAllLayout = ViewBindings.findChildViewById<FrameLayout>(view, missingId)
            if (checkboxFilterAllLayout != null) {
                missingId = R.id.imageView
                val imageView = ViewBindings.findChildViewById<SubsampleImageView>(view, missingId)
                if (imageView != null) {
                    missingId = R.id.thumbnailView
                    val thumbnailView = ViewBindings.findChildViewById<RecyclerView>(view, missingId)
                    if (thumbnailView != null) {
                        binding = PageImageBinding(
                            view as ConstraintLayout,
                            checkboxFilterAll,
                            checkboxFilterAllLayout,
                            imageView,
                            thumbnailView
                        )
                        // The inset listeners read binding, so they are attached only after it is
                        // set.
                        setupInsetListeners()
                        return binding!!.root
                    }
                }
            }
        }
        // Reached only when one of the four lookups returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.imageView.restoreState = true
        binding!!.imageView.touchDisabled = true
        binding!!.imageView.mPageNumberTextView.visibility = View.INVISIBLE
        // This IO coroutine keeps no reference, so the fragment never cancels it. It runs
        // alongside loadThumbnails.
        CoroutineScope(Dispatchers.IO).launch {
            ResetSubsampleTask(this@FilterFragment).run()
        }
        loadThumbnails()

        // The all-pages option is made visible only for documents with more than one page.
        if (Document.pageCount() > 1) {
            binding!!.checkboxFilterAllLayout.visibility = View.VISIBLE
        }

        // menuHost
        val menuHost: MenuHost = requireActivity()
        val menuProvider = ToolbarMenuProvider(this)
        // Active from STARTED, and removed when the view lifecycle ends.
        menuHost.addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.STARTED)

        // apply design secondary color to checkboxes
        val context = requireContext()
        val secondaryColor =
            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorSecondary
        if (secondaryColor != null) {
            var color: String = secondaryColor.light
            // Night mode picks the dark variant. Color.parseColor throws on a string it cannot
            // parse.
            if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                color = secondaryColor.dark
            }
            binding!!.checkboxFilterAll.buttonTintList =
                ColorStateList.valueOf(Color.parseColor(color))
        }
    }

    /**
     * Cancels the image view's coroutines, recycles its image and detaches the adapter before
     * clearing binding. Any later binding!! throws.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding!!.imageView.scope.cancel()
        binding!!.imageView.mImageView.recycle()
        binding!!.thumbnailView.adapter = null
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Back presses go to onBackRequested. The callback is registered with this fragment as
        // lifecycle owner, so it is removed when the fragment is destroyed.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackRequested()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            callback
        )
    }

    /**
     * The strip gets the left and right system and cutout insets. The lowest view also gets the
     * bottom inset: the checkbox layout when there are several pages, otherwise the strip. Each
     * listener returns the insets unchanged.
     */
    fun setupInsetListeners() {
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.thumbnailView) { v, insets ->
            val systemInsets = insets.getInsets(
                InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(systemInsets.left, v.paddingTop, systemInsets.right, v.paddingBottom)
            insets
        }
        // Must match the visibility rule in onViewCreated, so the bottom inset lands on the view
        // that is actually at the bottom.
        val bottomInsetView: View = if (Document.pageCount() > 1) {
            binding!!.checkboxFilterAllLayout
        } else {
            binding!!.thumbnailView
        }
        ViewCompat.setOnApplyWindowInsetsListener(bottomInsetView) { v, insets ->
            val systemInsets = insets.getInsets(
                InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(systemInsets.left, v.paddingTop, systemInsets.right, systemInsets.bottom)
            insets
        }
    }

    fun loadThumbnails() {
        val layoutManager =
            LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        binding!!.thumbnailView.layoutManager = layoutManager
        val backgroundScope = CoroutineScope(Dispatchers.IO)
        // The two library steps run in order. If either returns false or throws, the chain stops
        // and the error path runs.
        backgroundScope.launch {
            try {
                if (!LibHelper.imageStoreAktToOrgCut()) {
                    showErrorAndClose(
                        getString(R.string.dalrerex__sdk_error_loading_page),
                        "FragmentFilter storeAktToOrgCut() failed"
                    )
                    return@launch
                }
                if (!LibHelper.libLoadPreviewImage()) {
                    showErrorAndClose(
                        getString(R.string.dalrerex__sdk_error_loading_page),
                        "FragmentFilter loadPreviewImage() failed"
                    )
                    return@launch
                }
            } catch (e: Exception) {
                showErrorAndClose(
                    getString(R.string.dalrerex__sdk_error_loading_page),
                    "FragmentFilter setupThumbnailView Exception in CoroutineScope: $e"
                )
            }
        }.invokeOnCompletion {
            // The completion handler runs however the job ended. showErrorAndClose sets finished
            // before the job returns, so after a failure the adapter is not built.
            if (finished) return@invokeOnCompletion
            // No activity once the user has left the screen: nothing is left to show.
            activity?.runOnUiThread {
                try {
                    val colorMode = ColorMode()
                    // The library fills the ColorMode object passed in. A false return means the
                    // value is unusable.
                    if (!LibHelper.imageGetColorModeAktPage(colorMode)) {
                        showErrorAndClose(
                            getString(R.string.dalrerex__sdk_error_loading_page),
                            "FragmentFilter getColorModeAktPage($colorMode) failed"
                        )
                        return@runOnUiThread
                    }
                    // Stored so that FilterAllPagesTask converts the other pages with the same
                    // mode.
                    this.colorMode = colorMode.mColorMode
                    val adapter = FilterThumbnailAdapter(
                        FilterFragmentRef(this@FilterFragment),
                        this.colorMode
                    )
                    binding!!.thumbnailView.adapter = adapter
                    // Scrolls the strip to the thumbnail that matches the page's current mode.
                    binding!!.thumbnailView.smoothScrollToPosition(adapter.getItemPosition(this.colorMode))
                } catch (e: Exception) {
                    showErrorAndClose(
                        getString(R.string.dalrerex__sdk_error_loading_page),
                        "FragmentFilter setupThumbnailView() Exception on UI Thread: $e"
                    )
                }
            }
        }
    }

    fun showErrorAndClose(msg: String, log: String) {
        // Set synchronously, before anything is launched, so the completion check in
        // loadThumbnails already sees it.
        finished = true
        // The alert is awaited before the fragment is popped. The pop runs on the main scope and
        // is skipped if scope was cancelled in onDestroy.
        scope.launch {
            val context = this@FilterFragment.context
            GlobalScope.async {
                ErrorAlertHandler(context, log, msg)
            }.await()
            parentFragmentManager.popBackStackImmediate()
        }
    }

    fun onBackRequested() {
        // With all pages checked, the pop waits for the task to complete. invokeOnCompletion also
        // fires on failure or cancellation, so the screen is always left.
        if (binding!!.checkboxFilterAll.isChecked) {
            scope.async {
                FilterAllPagesTask(this@FilterFragment).run()
            }.invokeOnCompletion {
                parentFragmentManager.popBackStack()
            }
        } else {
            if (!returnToPage) {
                // Navigates to the current page again with true before leaving.
                LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
            }
            parentFragmentManager.popBackStack()
        }
    }

}
