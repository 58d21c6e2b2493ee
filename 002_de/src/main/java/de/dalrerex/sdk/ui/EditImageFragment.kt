/*
 * Shows the current document page for editing, with a bottom toolbar whose buttons, colours, text
 * sizes and insets all come from ActivityDalrerex.documentScannerConfiguration. onCreateView
 * builds the view binding by hand, and onViewCreated styles and disables the buttons and then
 * launches ImportImageOnDemandCoroutine on the fragment's MainScope. When that job completes,
 * onCoroutineCompleted launches FragmentImageLoader and re-enables the buttons and menu. Toolbar
 * buttons either open another fragment in fragment_container_view on the back stack, or launch
 * rotate or delete coroutines that receive this fragment and can use its binding, scope and flags.
 * Back presses go to handleClose, which either finishes the activity as cancelled or removes the
 * page and pops the back stack.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.DalrerexSDK
import CyvaBex.barcode.FragmentFinishTask
import CyvaBex.barcode.ExceptionLogger
import CyvaBex.databinding.FragmentEditImageBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Must be hosted by ActivityDalrerex: onCreateView casts requireActivity() to it with as, so any
 * other host throws ClassCastException.
 */
internal class EditImageFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists;
     * onCoroutineCompleted can run after that and checks for null before touching buttons.
     */
    var binding: FragmentEditImageBinding? = null
    /**
     * Lives for the whole fragment rather than its view and is cancelled only in onDestroy, so
     * jobs launched here can still be running after onDestroyView has cleared binding.
     */
    val scope: CoroutineScope = MainScope()
    var busy = false
    /**
     * Set to true by importImageOnDemand when every image failed, just before FragmentFinishTask
     * is launched.
     */
    var importFailed: Boolean = false
    /**
     * Computed once when the fragment is constructed; true for IMAGE, GALLERY and
     * GALLERY_MULTIPLE, and it picks which branch handleClose takes.
     */
    val isImageSource = ActivityDalrerex.documentScannerConfiguration.source.let{source -> source == Source.IMAGE || source == Source.GALLERY || source == Source.GALLERY_MULTIPLE}
    var imageLoaded = false
    /** True while ImportImageOnDemandCoroutine imports pages; FragmentImageLoader waits until it is false. */
    var sessionFlag = false
    /**
     * Mirrors the enabled state of the six toolbar buttons; every change is followed by
     * invalidateMenu so menu items can be rebuilt from it.
     */
    var buttonsEnabled = false
    /**
     * Filled in onCreateView; setupButtons reads the configuration into its own local instead of
     * using this field.
     */
    var pageEditConfig: PageEditConfiguration? = null
    // True if none of the page edit options is allowed
    val noPageEditOptions = with(ActivityDalrerex.documentScannerConfiguration.pageEditConfig){
        !allowPageRotation && !allowPageFilter && !allowPageArrangement && !allowPageCropping && !allowPageRetake && !allowPageAdd
    }

    companion object {
        /**
         * JvmField exposes this as a plain static field to Java callers; nothing in this class
         * reads or changes it.
         */
        @JvmField
        var instanceCounter = 0
    }

    /**
     * Enter uses the forward Z-axis motion; reenter, return and exit use the backward motion.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set transitions
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)

    }

    /**
     * Reads the page edit configuration, unlocks rotation, sets the title and shows the action bar
     * before inflating, so those take effect even if the binding then fails.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Set shortcuts
        pageEditConfig = ActivityDalrerex.documentScannerConfiguration.pageEditConfig
        // Allow to rotate
        requireActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Set title
        val dalrerexActivity = requireActivity() as ActivityDalrerex
        // A null textTitleEditPage falls back to an empty title.
        dalrerexActivity.applyDocumentTitle(ActivityDalrerex.documentScannerConfiguration.textConfig.textTitleEditPage ?: "")
        // Show action bar
        val actionbar = (requireActivity() as AppCompatActivity).supportActionBar!!
        // The !! above throws NullPointerException if the activity has no support action bar.
        actionbar.show()
        // Inflate the layout for this fragment
        val root = layoutInflater.inflate(R.layout.dalrerex__sdk_fragment_edit_image, null, false)
        // Create binding, remembering the ID of the first missing view
        var missingId = R.id.addButton
        // Each missingId assignment comes before its lookup, so when a lookup returns null and
        // return@run exits with null, missingId still names the failing view; for example, a
        // missing cropButton makes the elvis throw with the resource name of R.id.cropButton.
        binding = run {
            val addButton = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: return@run null
            missingId = R.id.cropButton
            val cropButton = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: return@run null
            missingId = R.id.filterButton
            val filterButton = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: return@run null
            missingId = R.id.imageView
            val imageView = ViewBindings.findChildViewById<SubsampleImageView>(root, missingId) ?: return@run null
            missingId = R.id.orderPageButton
            val orderPageButton = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: return@run null
            missingId = R.id.retakeButton
            val retakeButton = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: return@run null
            missingId = R.id.rotateButton
            val rotateButton = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: return@run null
            missingId = R.id.toolbar_bottom
            val toolbarBottom = ViewBindings.findChildViewById<LinearLayout>(root, missingId) ?: return@run null
            // The layout root must be a ConstraintLayout, otherwise this cast throws
            // ClassCastException.
            FragmentEditImageBinding(
                root as ConstraintLayout,
                addButton,
                cropButton,
                filterButton,
                imageView,
                orderPageButton,
                retakeButton,
                rotateButton,
                toolbarBottom
            )
        } ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))

        // Setup window insets
        setupWindowInsets()

        // Return root view
        return binding!!.root
    }

    /**
     * Order matters here: buttons are styled first, the menu provider is bound to the view
     * lifecycle at STARTED, colours and sizes are applied, buttons are disabled, and only then is
     * the import launched.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup buttons
        setupButtons()

        // Add menuprovider
        requireActivity().addMenuProvider(EditImageMenuProvider(this), viewLifecycleOwner, Lifecycle.State.STARTED)

        // Set colors
        val context = requireContext()

        // The dark string is used only when the night mode flag is UI_MODE_NIGHT_YES;
        // UI_MODE_NIGHT_NO and undefined both use the light string, and Color.parseColor throws
        // IllegalArgumentException on an unparsable value.
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorBottomBarBackground?.let { colorBackground ->
            val nightModeFlags =
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val background = ColorStateList.valueOf(
                when(nightModeFlags) {
                    Configuration.UI_MODE_NIGHT_YES -> Color.parseColor(colorBackground.dark)
                    else -> Color.parseColor(colorBackground.light)
                }
            )
            // setupButtons has already installed a MaterialShapeDrawable as the toolbar
            // background, so this tint is applied on top of its theme fill colour.
            binding!!.toolbarBottom.backgroundTintList = background
        }

        // Applies the same colour to both text and icon tint of all six buttons, using the same
        // night-mode choice as the background.
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorBottomBarForeground?.let { colorForeground ->
            val nightModeFlags =
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val foreground = ColorStateList.valueOf(
                when(nightModeFlags) {
                    Configuration.UI_MODE_NIGHT_YES -> Color.parseColor(colorForeground.dark)
                    else -> Color.parseColor(colorForeground.light)
                }
            )
            binding!!.cropButton.setTextColor(foreground)
            binding!!.cropButton.iconTint = foreground
            binding!!.rotateButton.setTextColor(foreground)
            binding!!.rotateButton.iconTint = foreground
            binding!!.filterButton.setTextColor(foreground)
            binding!!.filterButton.iconTint = foreground
            binding!!.orderPageButton.setTextColor(foreground)
            binding!!.orderPageButton.iconTint = foreground
            binding!!.retakeButton.setTextColor(foreground)
            binding!!.retakeButton.iconTint = foreground
            binding!!.addButton.setTextColor(foreground)
            binding!!.addButton.iconTint = foreground
        }

        // The textSize setter takes scaled-pixel units, so the configured value is treated as sp.
        ActivityDalrerex.documentScannerConfiguration.textConfig.textSizeBottomToolbar?.let { sizeBottomToolbar ->
            binding!!.cropButton.textSize = sizeBottomToolbar
            binding!!.rotateButton.textSize = sizeBottomToolbar
            binding!!.filterButton.textSize = sizeBottomToolbar
            binding!!.orderPageButton.textSize = sizeBottomToolbar
            binding!!.retakeButton.textSize = sizeBottomToolbar
            binding!!.addButton.textSize = sizeBottomToolbar
        }

        // We disable edit buttons until imported images are prepared
        if (this.binding != null) {
            binding!!.cropButton.isEnabled = false
            binding!!.rotateButton.isEnabled = false
            binding!!.filterButton.isEnabled = false
            binding!!.orderPageButton.isEnabled = false
            binding!!.retakeButton.isEnabled = false
            binding!!.addButton.isEnabled = false
            // Kept in step with the disabled buttons so that the menu, after invalidateMenu, sees
            // the same state.
            buttonsEnabled = false
            activity?.invalidateMenu()
        }

        // Start import coroutine
        scope.launch { ImportImageOnDemandCoroutine(this@EditImageFragment).run() }
            .invokeOnCompletion(::onCoroutineCompleted)

    }

    /**
     * The back callback is registered with this fragment as lifecycle owner, so it only intercepts
     * back while the fragment is started and is removed when the fragment is destroyed.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Add callback for navigate up
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Replaces the default back behaviour entirely; popping or finishing is left to
                // handleClose.
                handleClose()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * The image view's own scope is cancelled and its bitmap recycled before binding is cleared,
     * because after this line nothing here can reach them.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Cleanup image view
        binding!!.imageView.scope.cancel()
        binding!!.imageView.mImageView.recycle()
        binding = null
    }

    /**
     * Cancelling here stops any import, load, rotate or delete job that was launched on scope and
     * is still running.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Cleanup
        scope.cancel()
    }

     /**
      * The toolbar keeps its top padding and takes left, right and bottom padding from the system
      * bar and display cutout insets; for example, a 48 px bottom navigation bar gives 48 px of
      * bottom padding. The insets are returned unconsumed, so other views still receive them.
      */
     fun setupWindowInsets() {
         // Apply window insets to the bottom toolbar
         val listener = { v: View, windowInsets: WindowInsetsCompat ->
             val insets = windowInsets.getInsets(
                 WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
             )
             // Apply the insets as padding to the view
             v.setPadding(insets.left, v.paddingTop, insets.right, insets.bottom)
             windowInsets
         }
         ViewCompat.setOnApplyWindowInsetsListener(binding!!.toolbarBottom, listener)
         // When no edit option is allowed, setupButtons hides the toolbar, so the image view takes
         // the bottom inset itself and keeps its other padding.
         if (noPageEditOptions) {
             // Apply listener to the image view if no page edit options are allowed
             val listener = { v: View, windowInsets: WindowInsetsCompat ->
                 val insets = windowInsets.getInsets(
                     WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                 )
                 // Apply the insets as padding to the view
                 v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insets.bottom)
                 windowInsets
             }
             ViewCompat.setOnApplyWindowInsetsListener(binding!!.imageView, listener)
         }
    }

    /**
     * Builds the toolbar background from a plain shape with a theme colour and a shadow, then
     * shows, wires and styles each button only if its configuration flag allows it.
     */
    fun setupButtons() {
        // Create a shape appearance model
        val shapeAppearanceModel = ShapeAppearanceModel.builder().build()
        // Create a new material shape drawable
        val backgroundDrawable = MaterialShapeDrawable(shapeAppearanceModel)
        // Set fillcolor
        val context: Context = requireContext()
        // The attribute is resolved against DalrerexSDK.context wrapped in the configured theme,
        // not the fragment context, so the configured theme wins over the activity theme.
        val value = TypedValue()
        ContextThemeWrapper(DalrerexSDK.context, ActivityDalrerex.documentScannerConfiguration.theme)
            .theme
            .resolveAttribute(R.attr.dalrerex_colorBottomBarBackground, value, true)
        // A resourceId of 0 means the attribute held a literal colour in value.data; otherwise the
        // colour resource is looked up through the fragment context.
        val color = if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId)
        else   value.data
        backgroundDrawable.fillColor = ColorStateList.valueOf(color)
        // Set shadow
        backgroundDrawable.shadowVerticalOffset = Helper.dpToPx(4)
        backgroundDrawable.shadowRadius = Helper.dpToPx(8)
        backgroundDrawable.shadowCompatibilityMode = MaterialShapeDrawable.SHADOW_COMPAT_MODE_ALWAYS
        // Set drawable to view
        binding!!.toolbarBottom.background = backgroundDrawable

        val buttonConfig : ButtonConfiguration = ActivityDalrerex.documentScannerConfiguration.buttonConfig
        val pageEditConfig : PageEditConfiguration = ActivityDalrerex.documentScannerConfiguration.pageEditConfig

        // Show/hide and style rotate button
        binding!!.rotateButton.visibility = if (pageEditConfig.allowPageRotation) View.VISIBLE else View.GONE
        // The same pattern repeats for each button: visibility is set from the flag, and the click
        // listener and styling are added only when the button is visible.
        if (binding!!.rotateButton.visibility == View.VISIBLE) {
            binding!!.rotateButton.setOnClickListener { onRotateClick(it) }
            styleButton(binding!!.rotateButton, buttonConfig.buttonEditRotate)
        }

        // Show/hide and style filter button
        binding!!.filterButton.visibility = if (pageEditConfig.allowPageFilter) View.VISIBLE else View.GONE
        if (binding!!.filterButton.visibility == View.VISIBLE) {
            binding!!.filterButton.setOnClickListener { onFilterClick(it) }
            styleButton(binding!!.filterButton, buttonConfig.buttonEditFilter)
        }

        // Show/hide and style order button
        binding!!.orderPageButton.visibility =  if (pageEditConfig.allowPageArrangement) View.VISIBLE else View.GONE
        if (binding!!.orderPageButton.visibility == View.VISIBLE) {
            binding!!.orderPageButton.setOnClickListener { onArrangeClick(it) }
            styleButton(binding!!.orderPageButton, buttonConfig.buttonEditArrange)
        }

        // Show/hide and style crop button
        binding!!.cropButton.visibility = if (pageEditConfig.allowPageCropping) View.VISIBLE else View.GONE
        if (binding!!.cropButton.visibility == View.VISIBLE) {
            binding!!.cropButton.setOnClickListener { onCropClick(it) }
            styleButton(binding!!.cropButton, buttonConfig.buttonEditCrop)
        }

        // Show/hide and style retake button
        val source = ActivityDalrerex.documentScannerConfiguration.source
        // Even with allowPageRetake set, retake is shown only for CAMERA and CAMERA_IMPORT
        // sources.
        binding!!.retakeButton.visibility =
            if (pageEditConfig.allowPageRetake && (source == Source.CAMERA || source == Source.CAMERA_IMPORT)) // Disable for all non-camera import sources
                View.VISIBLE else View.GONE
        if (binding!!.retakeButton.visibility == View.VISIBLE) {
            binding!!.retakeButton.setOnClickListener { onRetakeClick(it) }
            styleButton(binding!!.retakeButton, buttonConfig.buttonEditRetake)
        }

        // Show/hide and style add page button
        binding!!.addButton.visibility = if (pageEditConfig.allowPageAdd) View.VISIBLE else View.GONE
        if (binding!!.addButton.visibility == View.VISIBLE) {
            binding!!.addButton.setOnClickListener { onAddClick(it) }
            styleButton(binding!!.addButton, buttonConfig.buttonEditAddPage)
        }

        // Hide toolbar if all page options are hidden
        if (binding!!.rotateButton.visibility == View.GONE &&
            binding!!.filterButton.visibility == View.GONE &&
            binding!!.orderPageButton.visibility == View.GONE &&
            binding!!.cropButton.visibility == View.GONE &&
            binding!!.retakeButton.visibility == View.GONE &&
            binding!!.addButton.visibility == View.GONE) binding!!.toolbarBottom.visibility = View.GONE
    }

    /**
     * With exactly one page the current page is deleted at once without a dialog; otherwise a
     * two-item list is shown, where index 0 is the current page and index 1 is all pages.
     */
    fun showDeleteDialog() {

        if (Document.pageCount() == 1) {
            // Just delete if only one image
            scope.launch { DeleteAktPageCoroutine(this@EditImageFragment).run() }
            return
        }

        // Create list of choices
        val textConfig = ActivityDalrerex.documentScannerConfiguration.textConfig
        val choices = ArrayAdapter<String>(
            requireContext(), R.layout.dalrerex__sdk_alert_select_item)
        choices.add(textConfig.textDeleteDialogCurrentPage)
        choices.add(textConfig.textDeleteDialogAllPages)

        // build alert dialog
        val alertDialog = MaterialAlertDialogBuilder(
            requireActivity(),
            R.style.Dalrerex__SDK_AlertDialogTheme
        )
            .setAdapter(choices) { dialog, which -> onDeleteChoice(dialog, which) }
            .setNegativeButton(textConfig.textDeleteDialogCancel) { dialog, which -> onCancelClick(dialog, which) }
            .create()

        // The dialog must be shown before getButton, because its buttons do not exist until then.
        alertDialog.show()

        // Set primary colors on button texts
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let { colorPrimary ->
            val button: TextView = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            button.setTextColor(requireContext().resolveThemeColor(colorPrimary))
        }
    }

    /**
     * Index 0 deletes the current page; any other index, which in practice is only 1, deletes all
     * pages.
     */
    private fun onDeleteChoice(dialog: DialogInterface, which: Int){
        if (which == 0) {
            scope.launch { DeleteAktPageCoroutine(this@EditImageFragment).run() }
        }
        else{
            scope.launch { DeleteAllPagesCoroutine(this@EditImageFragment).run() }
        }
    }

    /**
     * The negative button still needs a listener argument; AlertDialog dismisses itself on any
     * button click.
     */
    private fun onCancelClick(dialog: DialogInterface, which: Int) {}

    /**
     * The lock only covers launching the job; the rotation itself runs later on scope, outside the
     * lock.
     */
    private fun onRotateClick(view: View) {
        synchronized(this) {
            scope.launch { RotatePageCoroutine(this@EditImageFragment).rotatePage() }
        }
    }

    /**
     * The transaction goes on the back stack, so back returns here with a new view, and
     * onViewCreated then disables the buttons and runs the import coroutine again.
     */
    private fun onFilterClick(view: View) {
            // Open filter fragment
            val fragmentManager: FragmentManager = parentFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.setReorderingAllowed(true)
            fragmentTransaction.replace(
                R.id.fragment_container_view,
                FilterFragment::class.java, null, null
            )
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
    }

    /**
     * isConfirmation is set before the transaction so that ReorderPagesFragment sees it when it
     * starts.
     */
    private fun onArrangeClick(view: View) {
        // Open arrange fragment
        val fragment = ReorderPagesFragment()
        fragment.isConfirmation = false
        val fragmentManager: FragmentManager = parentFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)
        fragmentTransaction.replace(
            R.id.fragment_container_view,
            fragment
        )
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    private fun onCropClick(view: View) {
        // Open crop fragment
        val fragmentManager: FragmentManager = parentFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)
        fragmentTransaction.replace(
            R.id.fragment_container_view,
            PageCroppingFragment::class.java, null, null
        )
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * isRescan makes this ScanFragment instance a retake of a page rather than a fresh scan.
     */
    private fun onRetakeClick(view: View) {
        // Open scan fragment with rescan option set
        val fragment = ScanFragment()
        fragment.isRescan = true
        val fragmentManager: FragmentManager = parentFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)
        fragmentTransaction.replace(
            R.id.fragment_container_view,
            fragment
        )
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * isAddPage makes this ScanFragment instance add a page to the document.
     */
    private fun onAddClick(view: View) {
        // Open scan fragment with add page option set
        val fragment = ScanFragment()
        fragment.isAddPage = true
        val fragmentManager: FragmentManager = parentFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)
        fragmentTransaction.replace(
            R.id.fragment_container_view,
            fragment
        )
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Runs when the import job ends, whether it finished normally, failed or was cancelled, and
     * error is not inspected. The image is loaded in every case, but buttons are enabled only if
     * the view still exists.
     */
    private fun onCoroutineCompleted(error: Throwable?) {
        scope.launch { FragmentImageLoader(this@EditImageFragment).loadImage() }

        // Enable buttons if allowed
        if (this.binding != null) {
            binding!!.cropButton.isEnabled = true
            binding!!.rotateButton.isEnabled = true
            binding!!.filterButton.isEnabled = true
            binding!!.orderPageButton.isEnabled = true
            binding!!.retakeButton.isEnabled = true
            binding!!.addButton.isEnabled = true
            buttonsEnabled = true
            activity?.invalidateMenu()
        }
    }

    /**
     * For image sources the whole activity ends with RESULT_CANCELED; for camera sources only this
     * screen is left.
     */
    fun handleClose() {
        // Handle close request
        if (isImageSource) {
            // Return resultcode zero to SDK caller
            val activity = this.activity as ActivityDalrerex?
            if (activity != null) {
                // Finish with negative result
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
        }
        else {

            // Remove new page if not in multi page mode
            if (!ActivityDalrerex.documentScannerConfiguration.multiPage && Document.pageCount() > 0) {
                // In single-page mode the current page is removed before going back; a failed
                // removal is only logged, and the back stack is still popped.
                val pageIndex = LibHelper.imageNAktPage()
                if (!LibHelper.imageRemovePage(pageIndex))
                    Logger.error("FragmentEditImage handleClose ImageManager.removePage($pageIndex) failed")
            }

            // Go back to the previous fragment
            val fragmentManager: FragmentManager = parentFragmentManager
            fragmentManager.popBackStack()
        }
    }

    /**
     * Returns false on null or empty data or when any step fails, and true only after loading,
     * cropping and filtering all succeed.
     */
    fun processImageBytes(data: ByteArray?): Boolean {
        if (data != null && data.isNotEmpty()) {
            // Load image data

            if (!ImageManager.loadJpegFile(data)) return false

            // Update the image view
            binding!!.imageView.postUpdatePageNumber()

            // Clip according to config or set rect to sizes
            if (!ActivityDalrerex.documentScannerConfiguration.autoCrop) ImageManager.currentRectangle.reset()
            else {
                // With autoCrop, the clipping is computed and the rectangle is then scaled by the
                // preview scale factors; without it, the rectangle is reset.
                ImageManager.calcCliping()
                ImageManager.currentRectangle.scale(
                    ImageManager.previewScaleX,
                    ImageManager.previewScaleY
                )
            }

            // The four corners are passed to imageCut in index order 0 to 3, each as an x, y pair.
            val crop = ImageManager.currentRectangle.points
            // Cut image at normalized points
            var ret = LibHelper.imageCut(
                crop[0].x,
                crop[0].y,
                crop[1].x,
                crop[1].y,
                crop[2].x,
                crop[2].y,
                crop[3].x,
                crop[3].y
            )
            if (!ret) return false

            // Apply filter
            ret = LibHelper.imageConvert(ImageManager.defaultFilterIndex)
            if (!ret) return false

            return true
        }

        return false
    }

    /**
     * A blank title sets icon padding to 0 so the icon is not pushed off-centre, and a null icon
     * removes any icon the layout defined. Exceptions are logged and swallowed, which can leave
     * the button only partly styled.
     */
    fun styleButton(button: MaterialButton, buttonConfig: DalrerexButton) {
        try {
            button.text = buttonConfig.title
            // Hide icon padding if text is empty
            if (button.text.isNullOrBlank()) button.iconPadding = 0
            buttonConfig.icon?.let {
                button.setIconResource(buttonConfig.icon!!)
            } ?: run {
                button.icon = null // Remove icon if not set in config
            }
        } catch (ex: Exception) {
            ExceptionLogger.logError("FragmentEditImage styleButtonOnDemand Exception: ", ex, Logger)
        }
    }

    /**
     * From the error texts, numFailed is the number of failed images and numImages the total.
     * Returns true only when every image failed and the finish task was launched.
     */
    suspend fun importImageOnDemand(numFailed: Int, numImages: Int): Boolean {

        // This local holds the property's value once; it is null when the fragment is detached,
        // and both error texts are then null too.
        val context = context
        // Every image failed; numImages of 0 with numFailed of 0 also takes this branch and
        // finishes with an error.
        if (numFailed == numImages) {
            // All images failed to import
            val errorText = context?.getString(R.string.dalrerex__sdk_error_loading_page)
            val details = "importImageOnDemand from gallery, all images ($numFailed) failed"
            importFailed = true
            // This uses a new MainScope instead of scope, so onDestroy does not cancel the finish
            // task.
            MainScope().launch { FragmentFinishTask(this@EditImageFragment, errorText, details).run() }
            return true
        }
        // Partial failure, for example 2 of 5: the plural text gets the count 2, an alert is
        // shown, and false tells the caller the import continues.
        if (numFailed > 0) {
            val errorText =
                context?.resources?.getQuantityString(R.plurals.dalrerex__sdk_error_batchscan_with_count, numFailed, numFailed)
            val details = "importImageOnDemand from gallery, $numFailed of $numImages images failed"
            ErrorAlertHandler(context, details, errorText)
            return false
        }
        // No image failed
        return false
    }

}
