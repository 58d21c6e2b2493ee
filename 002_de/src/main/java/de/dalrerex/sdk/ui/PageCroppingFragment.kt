package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.transition.MaterialSharedAxis
import CyvaBex.barcode.FragmentPopTask
import de.dalrerex.sdk.ui.CyvaBex.databinding.CroppingPageBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This fragement uses the ImageManager to show the cropping of one page.
 */
class PageCroppingFragment: Fragment() {
    var binding: CroppingPageBinding? = null
    var menuRefreshNeeded: Boolean = false
    var loadFailed = false
    companion object {
        var lastPageIndex: Int = 0
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val callback = object : OnBackPressedCallback(true /* enabled by default */) {
            override fun handleOnBackPressed() {
                // Going back calls imageGoToPage for the current page with toOrg = true before the
                // fragment is popped.
                LibHelper.imageGoToPage(LibHelper.imageNAktPage(), toOrg = true)
                this@PageCroppingFragment.parentFragmentManager.popBackStack();
            }
        }
        // Tying the callback to this fragment's lifecycle removes it when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this /* lifecycle owner */, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true /* forward */)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false /* forward */)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        (requireActivity() as ActivityDalrerex).applyDocumentTitle(  ActivityDalrerex.documentScannerConfiguration.textConfig.textTitleCroppingPage);
        val view = layoutInflater.inflate(R.layout.dalrerex__sdk_fragment_page_cropping, null, false)
        // Id of the view being looked up, reported if it is missing
        var missingId = R.id.cropimage
        val cropimage = ViewBindings.findChildViewById<CroppingImageView>(view, missingId)
        if (cropimage != null) {
            missingId = R.id.progressBar
            val progressBar = ViewBindings.findChildViewById<CircularProgressIndicator>(view, missingId)
            if (progressBar != null) {
                // The layout root must be a RelativeLayout, otherwise this cast throws.
                binding = CroppingPageBinding(view as RelativeLayout, cropimage, progressBar)
                setInsetsListener()
                return binding!!.root
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    fun setInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.cropimage) { v, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )

            // Apply the insets as a margin to the view. This solution sets only the
            // bottom, left, and right dimensions, but you can apply whichever insets are
            // appropriate to your layout. You can also update the view padding
            // if that's more appropriate.
            v.updateLayoutParams<MarginLayoutParams> {
                leftMargin = insets.left
                bottomMargin = insets.bottom
                rightMargin = insets.right
            }
            windowInsets
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let { colorPrimary ->
            binding?.progressBar?.setIndicatorColor(view.context.resolveThemeColor(colorPrimary))
        }
        menuRefreshNeeded = false
        // The menu provider is active only while the view lifecycle is at least STARTED, and it
        // goes away with the view.
        requireActivity().addMenuProvider(CroppingMenuProvider(this), viewLifecycleOwner, Lifecycle.State.STARTED);
        startLoading()
    }
    fun startLoading() {
        binding!!.progressBar.show()
        // onLoadFinished restores both alpha and visibility once loading succeeds.
        binding!!.cropimage.alpha = 0f //Show progress bar instead
        binding!!.cropimage.visibility = View.INVISIBLE
        // Read here, while the fragment is attached: the user may leave before a step fails.
        val message = getString(R.string.dalrerex__sdk_error_loading_page)
        CoroutineScope(Dispatchers.IO).launch {
            // The steps run strictly in order. Each failure sets loadFailed, pops the fragment on
            // the fragment's scope (not once it is gone), and skips the remaining steps.
            if (!LibHelper.imageStoreAktToOrgCut()) {
                // This must be set before the job completes, so the completion handler leaves the
                // image hidden.
                loadFailed = true
                lifecycleScope.launch {
                    FragmentPopTask(this@PageCroppingFragment,
                        message,
                        "FragmentPageCropping storeAktToOrgCut() failed"
                    ).run()
                }
                return@launch
            }
            if (!LibHelper.imageLoadOrg()) {
                loadFailed = true
                lifecycleScope.launch {
                    FragmentPopTask(this@PageCroppingFragment,
                        message,
                        "FragmentPageCropping ImageManager.loadOrg() failed"
                    ).run()
                }
                return@launch
            }
            if (binding?.cropimage?.loadImageAsync() != true) {
                loadFailed = true
                lifecycleScope.launch {
                    FragmentPopTask(this@PageCroppingFragment,
                        message,
                        "FragmentPageCropping cropimage.loadImage() failed"
                    ).run()
                }
                return@launch
            }
        }.invokeOnCompletion {
            onLoadFinished(it)
        }
    }

    /**
     * Only the loadFailed flag decides the outcome. When it is false, the image is revealed and
     * the menu is refreshed.
     */
    private fun onLoadFinished(cause: Throwable?) {
        if (loadFailed) {
            return
        }
        // The view is gone if the user left while the page loaded.
        val binding = binding ?: return
        // The completion handler can run on the IO thread, so view changes are posted to the
        // view's thread.
        binding.progressBar.post {
            binding.progressBar.hide()
        }
        binding.cropimage.post {
            binding.cropimage.visibility = View.VISIBLE
            binding.cropimage.alpha = 1f
        }
        // The flag is set before invalidateMenu, so it is already true when the menu is rebuilt.
        // onViewCreated resets it to false.
        menuRefreshNeeded = true
        activity?.invalidateMenu()
    }
}
