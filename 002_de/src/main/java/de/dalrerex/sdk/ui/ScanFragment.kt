/*
 * Runs the camera screen of a document scanner. It binds CameraX preview, analysis and capture use
 * cases, feeds each analysis frame to ImageManager to decide when a page can be captured
 * automatically, and also lets the user capture manually, toggle the torch, tap to focus and
 * import images, PDFs or XML files. Frames go from the single-thread executor through the analyzer
 * into analyzeImage and then tryCapture, which calls takePicture once ImageManager reports
 * AUSLOESEN and PASST. In photo-payment mode each frame is first read by GiroCodeAnalyzer, and a
 * hit ends the scan through finishWithGiroCode. ImageManager.captureStatus is shared state: once
 * it reaches TAKE_PICTURE, frames, taps and automatic capture attempts are ignored until
 * resetCaptureState or onResume sets it back to UNGUELTIG. The flags isProcessing and isPickerOpen
 * gate the same pipeline, and onPause and onResume re-arm them.
 */
package de.dalrerex.sdk.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Rational
import android.util.Size
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.transition.MaterialSharedAxis

import de.dalrerex.sdk.Document
import de.dalrerex.sdk.DalrerexSDK

import CyvaBex.databinding.CameraLayoutBinding
import CyvaBex.barcode.ExceptionLogger
import CyvaBex.barcode.ActivityFinishTask
import CyvaBex.barcode.FirstBarcodeSearch
import CyvaBex.barcode.ResetCaptureTask
import CyvaBex.barcode.InsetsHelper
import CyvaBex.barcode.ExceptionMessageLogger

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Fragment whose public fields and methods hold the shared state of the capture flow. It passes
 * itself as this to ScanMenuProvider, CaptureStateCallback, PictureCaptureCoroutine,
 * FinishScanLambda, ShowPdfErrorLambda, ActivityFinishTask and ResetCaptureTask. Several paths
 * cast requireActivity() to ActivityDalrerex, so any other host activity throws ClassCastException
 * there.
 */
class ScanFragment : Fragment() {

    /**
     * View binding built in onCreateView and set back to null in onDestroyView. Callbacks that may
     * outlive the view use views?. while the rest use views!!.
     */
    var views: CameraLayoutBinding? = null

    /**
     * These use cases and the bound camera are assigned only in startCamera's provider listener,
     * so they stay null until the camera has been bound once.
     */
    var imageCapture: ImageCapture? = null
    var imageAnalysis: ImageAnalysis? = null
    var camera: Camera? = null

    /**
     * Page counter badge created in onViewCreated and kept in step with Document.pageCount() by
     * updateBadge.
     */
    var badgeDrawable: BadgeDrawable? = null

    /**
     * Built with the no-argument constructor, so its delayed runnables from scheduleShutter and
     * scheduleClearBusy run on the looper of the thread that constructed the fragment.
     */
    val handler = Handler()
    /**
     * Scope for capture and finish coroutines on the main dispatcher. It is cancelled in
     * onDestroy, which also cancels any pending takePicture or FinishScanLambda work started on
     * it.
     */
    val scope = MainScope()
    /**
     * Created in onCreate and shut down in onDestroy. The analyzer and the tap-to-focus listener
     * run on it, so frames are analyzed one after another and never in parallel.
     */
    lateinit var mCameraExecutor: ExecutorService
    var polygonOverlay: CameraPathDrawable? = null

    /**
     * Set while a frame's evaluation or a capture is in flight, so tryCapture ignores new frames.
     * It is cleared analyzeDelay later when no capture starts, at once on an exception in
     * tryCapture, or by resetCaptureState and onResume.
     */
    var isProcessing = false
    /**
     * Starts true and is cleared focusDelay after each scheduleShutter call; onResume sets it
     * again after a pause.
     */
    var blockTakePicture = true
    var wasPaused = false

    /**
     * Camera2 auto-focus, auto-exposure and auto-white-balance states polled by waitForFocusAndAE.
     * Because they start as INACTIVE, none of its wait loops run until a scanning or searching
     * state is stored here.
     */
    var focusState = CameraMetadata.CONTROL_AF_STATE_INACTIVE
    var exposureState = CameraMetadata.CONTROL_AE_STATE_INACTIVE
    var whiteBalanceState = CameraMetadata.CONTROL_AWB_STATE_INACTIVE

    /**
     * Timings in milliseconds: the shutter fade length, the busy window between frame evaluations,
     * and the wait before blockTakePicture is lifted.
     */
    val shutterDuration = 500L
    val analyzeDelay = 200L
    val focusDelay = 2500L

    /**
     * Registered as a field initializer, since activity-result launchers must be registered before
     * the fragment is created. On grant, startCamera is posted to the preview view; on denial,
     * checkCameraPermission shows a dialog and ends the activity either way.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) views!!.previewView.post { startCamera() }
        else scope.launch { checkCameraPermission() }
    }

    /**
     * Restored from the saved state in onCreate and written back in onSaveInstanceState under
     * rescanKey and addPageKey.
     */
    var isRescan = false
    val rescanKey = "IS_RESCAN_KEY"
    var isAddPage = false
    val addPageKey = "IS_ADDPAGE_KEY"
    /**
     * Set while a GiroCode result is being handed to the activity, and cleared in onResume or when
     * that hand-off throws.
     */
    var isFinishing = false
    /**
     * While true the analyzer drops every frame. It is set when the import sheet opens and in
     * onPause, and cleared by each sheet result and in onResume.
     */
    var isPickerOpen = false

    /**
     * Computed once at construction from the static configuration. It is true only when the
     * capture-mode setting is off, both titles are null or blank and there are no scan tips. It
     * decides whether the action bar is hidden and whether the camera views take their own top and
     * side insets.
     */
    val hideActionBar = with(ActivityDalrerex.documentScannerConfiguration) {
        !allowCaptureModeSetting &&
        textConfig.textDocumentTitle.isNullOrBlank() &&
        textConfig.textTitleScanPage.isNullOrBlank() &&
        scanTips == null
    }

    /**
     * Receives the chosen image URIs. An empty list, as when the user leaves the picker without a
     * choice, does nothing.
     */
    val imagePickerLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // In photo-payment mode FirstBarcodeSearch gets the URIs first. Its onResult path
            // finishes with the found code; its onNoResult path stores the URIs and continues to
            // FinishScanLambda.
            if (ActivityDalrerex.isPhotoPayment) {
                val progressText = ActivityDalrerex.documentScannerConfiguration.textConfig.textScanProgress

                // The progress dialog is requested with a 300 ms delay, and both search callbacks
                // hide it before continuing.
                val progress = ProgressDialog(requireActivity(), progressText, true)
                progress.showDelayed(requireActivity(), 300L)

                lifecycleScope.launch { FirstBarcodeSearch(
                    context = requireContext(),
                    uris = uris,
                    onResult = { giroCode ->
                        progress.hide2(requireActivity())
                        finishWithGiroCode(giroCode)
                    },
                    onNoResult = {
                        progress.hide2(requireActivity())
                        ActivityDalrerex.importedImageUris = uris
                        scope.async {
                            FinishScanLambda(this@ScanFragment, true)()
                        }
                    }
                ) }
            } else {
                // importedImageUris is assigned before FinishScanLambda runs with true, here and
                // in onNoResult above, so the URIs are in place when it runs.
                ActivityDalrerex.importedImageUris = uris
                scope.async { FinishScanLambda(this@ScanFragment, true)() }
            }
        }
    }

    /**
     * GetContent hands back null when nothing was picked. A chosen PDF goes to
     * ActivityDalrerex.analyzeGiroCode, and any exception it throws is shown through
     * ShowPdfErrorLambda on a fresh main-thread scope.
     */
    val pdfPickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            try {
                (requireActivity() as ActivityDalrerex).analyzeGiroCode(uri, true, true)
            } catch (e: Exception) {
                MainScope().launch {
                    ShowPdfErrorLambda(this@ScanFragment, e)()
                }
            }
        }
    }

    /**
     * A chosen XML document is passed straight to ActivityDalrerex.startPreviewJob; a cancelled
     * pick delivers null and is ignored.
     */
    val xmlPickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            (requireActivity() as ActivityDalrerex).startPreviewJob(uri)
        }
    }

    /**
     * Only the two mode flags survive recreation. Capture state lives in ImageManager and is reset
     * on each onResume.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(rescanKey, isRescan)
        outState.putBoolean(addPageKey, isAddPage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shared Z-axis transitions: forward when entering, backward on return.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)

        mCameraExecutor = Executors.newSingleThreadExecutor()
        // One overlay drawable per fragment instance. onViewCreated makes it the overlay
        // background and tryCapture animates it.
        polygonOverlay = CameraPathDrawable()

        // With no saved bundle, or no saved entry, the current field value is kept, so a first
        // creation leaves both flags as they already are.
        isRescan = savedInstanceState?.getBoolean(rescanKey, isRescan) ?: isRescan
        isAddPage = savedInstanceState?.getBoolean(addPageKey, isAddPage) ?: isAddPage
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Portrait is requested while the view exists and released in onDestroyView. The analysis
        // size and view port in startCamera are derived from the display rotation this produces.
        requireActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val view = inflater.inflate(R.layout.dalrerex__sdk_fragment_scan, container, false)
        // missingId always holds the ID currently being looked up. When any lookup returns null,
        // the run block yields null and the thrown NullPointerException names that first missing
        // view.
        var missingId = R.id.buttonsLayout
        val binding = run {
            val bottomBar = ViewBindings.findChildViewById<RelativeLayout>(view, missingId) ?: return@run null
            missingId = R.id.cameraButton
            val captureButton = ViewBindings.findChildViewById<FloatingActionButton>(view, missingId) ?: return@run null
            missingId = R.id.cameraButtonLayout
            val captureButtonLayout = ViewBindings.findChildViewById<FrameLayout>(view, missingId) ?: return@run null
            missingId = R.id.drawableView
            val overlay = ViewBindings.findChildViewById<View>(view, missingId) ?: return@run null
            missingId = R.id.finishButton
            val finishButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@run null
            missingId = R.id.finishButtonLayout
            val finishButtonLayout = ViewBindings.findChildViewById<FrameLayout>(view, missingId) ?: return@run null
            missingId = R.id.focusText
            val hintText = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            missingId = R.id.importButton
            val galleryButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@run null
            missingId = R.id.leftButtonsLayout
            val leftButtonsLayout = ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@run null
            missingId = R.id.previewView
            val previewView = ViewBindings.findChildViewById<PreviewView>(view, missingId) ?: return@run null
            val root = view as RelativeLayout
            missingId = R.id.shutterView
            val shutter = ViewBindings.findChildViewById<View>(view, missingId) ?: return@run null
            missingId = R.id.torchButton
            val torchButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@run null
            // Arguments follow the binding constructor's positional order, and the root is the
            // inflated RelativeLayout itself.
            CameraLayoutBinding(
                root, bottomBar, captureButton, captureButtonLayout, overlay, finishButton, finishButtonLayout,
                hintText, galleryButton, leftButtonsLayout, previewView, shutter, torchButton
            )
        } ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
        views = binding
        // Inset listeners are installed before the view is returned, so they are in place for the
        // first inset dispatch.
        applyInsets()
        return views!!.root
    }

    /**
     * Keeps the bottom controls clear of the system bars and display cutout by padding their
     * bottom edge. Each listener returns the insets it received, so they are not consumed.
     */
    fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(views!!.controls) { v, insets ->
            val bars = insets.getInsets(
                InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
            )
            // Only the bottom padding follows the insets; left, top and right padding from the
            // layout are kept. Example: a 48 px bottom inset gives 48 px bottom padding.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(views!!.finishButtonLayout) { v, insets ->
            val bars = insets.getInsets(
                InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(views!!.captureButtonLayout) { v, insets ->
            val bars = insets.getInsets(
                InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)
            insets
        }
        // Without an action bar the camera views have to keep clear of the system bars themselves
        if (hideActionBar) {
            // The preview, shutter and overlay get identical left, right and top margins so the
            // three layered views stay aligned. Their bottom margins stay as laid out.
            ViewCompat.setOnApplyWindowInsetsListener(views!!.previewView) { v, insets ->
                val bars = insets.getInsets(
                    InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
                )
                // The cast requires the view's layout params to be MarginLayoutParams; any other
                // type throws ClassCastException.
                val params = v.layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = bars.left
                params.rightMargin = bars.right
                params.topMargin = bars.top
                v.layoutParams = params
                insets
            }
            ViewCompat.setOnApplyWindowInsetsListener(views!!.shutter) { v, insets ->
                val bars = insets.getInsets(
                    InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
                )
                val params = v.layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = bars.left
                params.rightMargin = bars.right
                params.topMargin = bars.top
                v.layoutParams = params
                insets
            }
            ViewCompat.setOnApplyWindowInsetsListener(views!!.overlay) { v, insets ->
                val bars = insets.getInsets(
                    InsetsHelper.systemBarsType(v, "v", insets, "insets") or WindowInsetsCompat.Type.displayCutout()
                )
                val params = v.layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = bars.left
                params.rightMargin = bars.right
                params.topMargin = bars.top
                v.layoutParams = params
                insets
            }
        }
    }

    /**
     * Wires the UI once the view exists. It starts the camera, after the optional hint popup,
     * attaches the badge and installs button handlers. It then applies button texts, icons, sizes
     * and colors from the configuration.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        views!!.overlay.background = polygonOverlay

        // When a hint popup is configured, the camera starts only after the popup's job completes;
        // otherwise it starts right away. Either way startCamera is posted to the preview view so
        // it runs after layout, because it reads the view's size and display rotation.
        val scanHintPopup = ActivityDalrerex.documentScannerConfiguration.onboarding?.scanHintPopup
        if (scanHintPopup != null) {
            scanHintPopup.showOnDemand(requireActivity())
                .invokeOnCompletion {
                    // A completion handler may run on whatever thread completes the job, hence the
                    // switch to the UI thread. The safe calls make it do nothing if the view has
                    // been destroyed in the meantime.
                    activity?.runOnUiThread {
                        views?.previewView?.post { startCamera() }
                    }
                }
        } else views!!.previewView.post { startCamera() }

        badgeDrawable = BadgeDrawable.create(requireContext())
        // The page badge sits on the finish button within finishButtonLayout.
        BadgeUtils.attachBadgeDrawable(badgeDrawable!!, views!!.finishButton, views!!.finishButtonLayout)

        views!!.captureButton.setOnClickListener { takePicture(true) }
        // Ignored until startCamera has bound a camera. Without a flash unit, a short toast is
        // shown instead.
        views!!.torchButton.setOnClickListener {
            val cam = camera ?: return@setOnClickListener
            val info = cam.cameraInfo
            if (!info.hasFlashUnit()) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.dalrerex__sdk_no_flash_available),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Toggles from the camera's reported torch state. OFF turns it on; any other value,
            // including null before a state is known, turns it off.
            val on = info.torchState.value == TorchState.OFF
            camera!!.cameraControl.enableTorch(on)
            updateTorchButton(on)
        }
        // Manual finish runs FinishScanLambda with false on the fragment scope, while imports run
        // it with true.
        views!!.finishButton.setOnClickListener { scope.async { FinishScanLambda(this@ScanFragment, false)() } }

        // manualFocus always returns true, so the preview consumes every touch.
        views!!.previewView.setOnTouchListener { _, e -> manualFocus(e) }

        if (hideActionBar) {
            (requireActivity() as AppCompatActivity).supportActionBar!!.hide()
        } else {
            (requireActivity() as ActivityDalrerex).applyDocumentTitle(
                ActivityDalrerex.documentScannerConfiguration.textConfig.textTitleScanPage ?: ""
            )
            // The menu provider is tied to the view lifecycle and shown only while that lifecycle
            // is at least STARTED.
            requireActivity().addMenuProvider(
                ScanMenuProvider(this),
                viewLifecycleOwner,
                Lifecycle.State.STARTED
            )
        }

        setupImportButton()

        // All button configuration shares one try. An exception on one button is logged, and the
        // buttons after it keep their layout defaults.
        try {
            val buttonsConfig = ActivityDalrerex.documentScannerConfiguration.buttonConfig
            with (buttonsConfig) {
                with(buttonScanTorch) {
                    views!!.torchButton.text = title
                    // With no text, the torch button drops the gap normally kept between icon and
                    // text.
                    if (views!!.torchButton.text.isNullOrBlank())
                        views!!.torchButton.iconPadding = 0
                    val torchIcon = icon
                    // Icons are resource IDs stored as numbers. A missing torch icon removes the
                    // icon, whereas a missing finish, capture or import icon leaves the layout's
                    // icon in place.
                    if (torchIcon != null) views!!.torchButton.setIconResource(torchIcon.toInt())
                    else views!!.torchButton.icon = null
                }
                with(buttonScanFinish) {
                    views!!.finishButton.text = title
                    val finishIcon = icon
                    if (finishIcon != null) views!!.finishButton.setIconResource(finishIcon.toInt())
                }
                buttonScanCapture.icon?.let { views!!.captureButton.setImageResource(it.toInt()) }
                with(buttonScanImport) {
                    views!!.galleryButton.text = title
                    val importIcon = icon
                    if (importIcon != null) views!!.galleryButton.setIconResource(importIcon.toInt())
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.logError("FragmentScan loadButtonConfigsOnDemand Exception: ", e, Logger)
        }

        // The configured size applies to the three text buttons only; the capture button is a
        // floating action button without text.
        ActivityDalrerex.documentScannerConfiguration.textConfig.textSizeScanButtons?.let {
            val size = it.toFloat()
            views!!.torchButton.textSize = size
            views!!.finishButton.textSize  = size
            views!!.galleryButton.textSize  = size
        }

        val context = requireContext()
        val colorConfig = ActivityDalrerex.documentScannerConfiguration.colorConfig
        // Each color entry carries a light and a dark string. The dark one is used when the
        // configuration's night-mode bits equal UI_MODE_NIGHT_YES, and the chosen string is parsed
        // with Color.parseColor.
        colorConfig.colorSecondary?.let { scanButtonColor ->
            views!!.captureButton.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(
                    if (context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                        scanButtonColor.dark
                    } else scanButtonColor.light
                )
            )
        }
        colorConfig.colorScanButtonsLayoutBackground?.let { scanButtonLayoutBackgroundColor ->
            views!!.bottomBar.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(
                    if (context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                        scanButtonLayoutBackgroundColor.dark
                    } else scanButtonLayoutBackgroundColor.light
                )
            )
        }
        colorConfig.colorOnSecondary?.let { scanButtonColor ->
            views!!.captureButton.imageTintList = ColorStateList.valueOf(
                Color.parseColor(
                    if (context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                        scanButtonColor.dark
                    } else scanButtonColor.light
                )
            )
        }
        // The foreground color is resolved through resolveThemeColor rather than parseColor. It is
        // applied to the finish button's stroke, text and icon and to the import button's text and
        // icon.
        colorConfig.colorScanButtonsForeground?.let { scanButtonForegroundColor ->
            views!!.finishButton.strokeColor = ColorStateList.valueOf(
                context.resolveThemeColor(scanButtonForegroundColor)
            )
            views!!.finishButton.setTextColor(context.resolveThemeColor(scanButtonForegroundColor))
            views!!.finishButton.iconTint = ColorStateList.valueOf(
                context.resolveThemeColor(scanButtonForegroundColor)
            )
            views!!.galleryButton.setTextColor(context.resolveThemeColor(scanButtonForegroundColor))
            views!!.galleryButton.iconTint = ColorStateList.valueOf(
                context.resolveThemeColor(scanButtonForegroundColor)
            )
        }
        // Sets the stroke color on the shared overlay drawable, which is already the overlay
        // background at this point.
        colorConfig.colorScanPolygon?.let { scanPolygonColor ->
            polygonOverlay!!.strokeColor = Color.parseColor(
                if (context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    scanPolygonColor.dark
                } else scanPolygonColor.light
            )
        }
    }

    /**
     * Shows and wires the import button only when the configured source is CAMERA_IMPORT. For any
     * other source it returns before any listener is registered.
     */
    fun setupImportButton() {
        val config = ActivityDalrerex.documentScannerConfiguration

        if (config.source != Source.CAMERA_IMPORT) return

        // In rescan mode the button keeps its layout visibility, though its click handler is still
        // installed.
        if (!isRescan) views!!.galleryButton.visibility = View.VISIBLE
        views!!.galleryButton.setOnClickListener {
            // In photo-payment mode a bottom sheet offers the import choices, and isPickerOpen
            // pauses frame analysis while it is up. Otherwise the image picker opens directly.
            if (ActivityDalrerex.isPhotoPayment) {
                BottomSheetImport().show(parentFragmentManager, "BottomSheetImport")
                isPickerOpen = true
            } else imagePickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }

        // The sheet reports its choice through fragment results keyed by these strings. Each of
        // the three import keys launches the matching picker and clears isPickerOpen. While the
        // picker activity is in front, onPause sets isPickerOpen again and onResume clears it.
        setFragmentResultListener("IMAGE_IMPORT_CLICKED") { _, _ ->
            imagePickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
            isPickerOpen = false
        }

        setFragmentResultListener("PDF_IMPORT_CLICKED") { _, _ ->
            pdfPickerLauncher.launch("application/pdf")
            isPickerOpen = false
        }

        setFragmentResultListener("X_INVOICE_IMPORT_CLICKED") { _, _ ->
            xmlPickerLauncher.launch("text/xml")
            isPickerOpen = false
        }

        // Closing the sheet without a choice only resumes analysis.
        setFragmentResultListener("NOTHING_CLICKED") { _, _ ->
            isPickerOpen = false
        }
    }

    /**
     * Without the CAMERA permission it only launches the permission request, whose callback calls
     * this method again on grant. Otherwise, on the main executor, it builds the preview, analysis
     * and capture use cases, binds them with a shared view port and starts the shutter timer. Any
     * failure finishes the screen through ActivityFinishTask with an error text.
     */
    @OptIn(ExperimentalCamera2Interop::class)
    @SuppressLint("RestrictedApi")
    fun startCamera() {
        if (ContextCompat.checkSelfPermission(DalrerexSDK.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
            permissionLauncher.launch(Manifest.permission.CAMERA)
        else {
            val providerFuture = ProcessCameraProvider.getInstance(requireActivity())
            providerFuture.addListener(
                {
                    try {
                        val provider = providerFuture.get()

                        // The analysis resolution follows the display rotation: 640x480 for
                        // ROTATION_90 or ROTATION_270, and 480x640 otherwise. The portrait lock
                        // from onCreateView normally gives 480x640.
                        val analysisSize = if (views!!.previewView.display.rotation == Surface.ROTATION_90 ||
                            views!!.previewView.display.rotation == Surface.ROTATION_270
                        ) {
                            Size(640, 480)
                        } else {
                            Size(480, 640)
                        }

                        // KEEP_ONLY_LATEST drops frames that arrive while the previous one is
                        // still being analyzed. RGBA_8888 output puts all pixels in plane 0, which
                        // analyzeImage reads.
                        imageAnalysis = ImageAnalysis.Builder()
                            .setTargetResolution(analysisSize)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                            .build()
                        // Runs on mCameraExecutor. Every branch closes the frame exactly once,
                        // because CameraX delivers no further frames until the current one is
                        // closed.
                        imageAnalysis!!.setAnalyzer(mCameraExecutor) { image ->
                            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) {
                                image.close()
                                return@setAnalyzer
                            }
                            if (isPickerOpen) {
                                image.close()
                                return@setAnalyzer
                            }
                            // In photo-payment mode, a GiroCode found in the frame ends the scan
                            // at once, with an optional vibration. A frame without one takes the
                            // normal document path.
                            if (ActivityDalrerex.isPhotoPayment) {
                                val giroCode = GiroCodeAnalyzer.readGiroCode(image)
                                if (giroCode != null) {
                                    if (ActivityDalrerex.documentScannerConfiguration.vibrateOnCapture) {
                                        context?.vibrate()
                                    }
                                    finishWithGiroCode(giroCode)
                                } else analyzeImage(image)
                            } else analyzeImage(image)
                            image.close()
                        }

                        // Camera2 interop attaches CaptureStateCallback, holding this fragment, to
                        // the preview's capture session.
                        val previewBuilder = Preview.Builder()
                        val previewExt = Camera2Interop.Extender(previewBuilder)
                        previewExt.setSessionCaptureCallback(CaptureStateCallback(this))
                        val preview = previewBuilder.build()
                        preview.setSurfaceProvider(views!!.previewView.surfaceProvider)

                        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                        val camInfo = provider.getCameraInfo(cameraSelector)
                        val camera2Info = Camera2CameraInfo.from(camInfo)

                        // The capture rotation follows the back sensor's mounting angle, for
                        // example 90 gives ROTATION_90. A missing value, or any angle other than
                        // 90, 180 or 270, gives ROTATION_0.
                        val sensorOrientation =
                            camera2Info.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                        val targetRotation = when (sensorOrientation) {
                            90  -> Surface.ROTATION_90
                            180 -> Surface.ROTATION_180
                            270 -> Surface.ROTATION_270
                            else -> Surface.ROTATION_0
                        }

                        // A missing stream map or JPEG size list throws, and the catch below turns
                        // that into finishing the screen with an error.
                        val map = camera2Info.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            ?: throw IllegalStateException("No SCALER_STREAM_CONFIGURATION_MAP available")
                        val jpegSizes = map.getOutputSizes(ImageFormat.JPEG)
                            ?: throw IllegalStateException("No JPEG output sizes available")

                        // Starts from pickBestSize over the regular JPEG sizes. If that size's
                        // longer side is under 3000 px, such as 2592x1944 or the 0x0 returned when
                        // no 4:3 size exists, the high-resolution JPEG sizes are used instead
                        // whenever that list is not empty.
                        var captureSize = pickBestSize(jpegSizes)
                        if (max(captureSize.width, captureSize.height) < 3000) {
                            val highRes = map.getHighResolutionOutputSizes(ImageFormat.JPEG) ?: emptyArray()
                            if (highRes.isNotEmpty()) {
                                captureSize = pickBestSize(highRes)
                            }
                        }

                        // Higher resolution is preferred over frame rate. The chosen size is only
                        // a target: the closest larger size is tried first, then the closest
                        // smaller one.
                        val resolutionSelector = ResolutionSelector.Builder()
                            .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                            .setResolutionStrategy(ResolutionStrategy(captureSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                            .build()

                        imageCapture = ImageCapture.Builder()
                            .setResolutionSelector(resolutionSelector)
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                            .setTargetRotation(targetRotation)
                            .build()

                        // Unbinding first keeps a repeated startCamera call, such as after the
                        // permission grant, from binding a second set of use cases.
                        provider.unbindAll()

                        // The view port has the preview view's aspect ratio with FILL_CENTER, so
                        // preview, analysis and capture share one crop rectangle. analyzeImage
                        // hands that rectangle to ImageManager.
                        val aspectRatio = Rational(views!!.previewView.width, views!!.previewView.height)
                        val viewport = ViewPort
                            .Builder(aspectRatio, views!!.previewView.display.rotation)
                            .setScaleType(ViewPort.FILL_CENTER)
                            .build()
                        val group = UseCaseGroup.Builder()
                            .setViewPort(viewport)
                            .addUseCase(preview)
                            .addUseCase(imageAnalysis!!)
                            .addUseCase(imageCapture!!)
                            .build()

                        // Bound to the fragment's own lifecycle, so CameraX stops the camera with
                        // the fragment rather than with its view.
                        camera = provider.bindToLifecycle(this, cameraSelector, group)

                        // attachedSurfaceResolution is read only after binding. A landscape
                        // analysis surface selects 416x312 and a portrait one 312x416, and
                        // ImageManager.setScaleFactors receives it together with the preview
                        // view's pixel size.
                        val sizeImage = if (imageAnalysis!!.attachedSurfaceResolution!!.width >
                            imageAnalysis!!.attachedSurfaceResolution!!.height
                        ) {
                            Size(416, 312)
                        } else {
                            Size(312, 416)
                        }
                        val sizePreview = Size(views!!.previewView.width, views!!.previewView.height)
                        ImageManager.setScaleFactors(sizeImage, sizePreview)

                        // blockTakePicture is cleared focusDelay (2.5 s) after the camera is bound.
                        scheduleShutter()
                    } catch (e: ExecutionException) {
                        // Each failure branch builds the same user-facing text plus a debug
                        // message naming the exception type. It then finishes through
                        // ActivityFinishTask on a new main-thread scope.
                        val errorText = getString(R.string.dalrerex__sdk_error_loading_page)
                        val debugMessage = "FragmentScan startCamera() ExecutionException: ${e.message}"
                        MainScope().launch {
                            ActivityFinishTask(this@ScanFragment, errorText, debugMessage).run()
                        }
                    } catch (e: InterruptedException) {
                        val errorText = getString(R.string.dalrerex__sdk_error_loading_page)
                        val debugMessage = "FragmentScan startCamera() InterruptedException: ${e.message}"
                        MainScope().launch {
                            ActivityFinishTask(this@ScanFragment, errorText, debugMessage).run()
                        }
                    } catch (e: Exception) {
                        val errorText = getString(R.string.dalrerex__sdk_error_loading_page)
                        val debugMessage = "FragmentScan startCamera() Exception: ${e.message}"
                        MainScope().launch {
                            ActivityFinishTask(this@ScanFragment, errorText, debugMessage).run()
                        }
                    }
                },
                ContextCompat.getMainExecutor(requireActivity())
            )
        }
    }

    /**
     * Hands the frame's RGBA buffer, full size and crop rectangle to
     * ImageManager.loadAndCalcCliping. A true result marks clipping READY and false marks it
     * ABORT. tryCapture runs after either outcome, and an exception from either call is only
     * logged, dropping that frame.
     */
    fun analyzeImage(image: ImageProxy) {
        try {
            val buffer = image.planes[0].buffer
            ImageManager.clipingCalcStatus =
                if (ImageManager.loadAndCalcCliping(
                        buffer,
                        image.width,
                        image.height,
                        image.cropRect.left,
                        image.cropRect.top,
                        image.cropRect.width(),
                        image.cropRect.height()
                    )
                ) ImageManager.ClipingCalcStatus.READY
                else ImageManager.ClipingCalcStatus.ABORT
            tryCapture()
        } catch (e: Exception) {
            ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("FragmentScan analyzeImage Exception: "), Logger)
        }
    }

    /**
     * Clears blockTakePicture focusDelay later on the handler's thread. Each call posts a new
     * runnable without removing earlier ones.
     */
    fun scheduleShutter() {
        handler.postDelayed({ blockTakePicture = false }, focusDelay)
    }

    /**
     * Synchronized on the fragment, it evaluates at most one frame per busy window. A rejected
     * frame keeps isProcessing set for analyzeDelay, so with 200 ms about five frames per second
     * are evaluated however fast frames arrive. When clipping is at least READY, captureStatus is
     * AUSLOESEN and rectangleStatus is PASST, it starts an automatic capture and leaves
     * isProcessing set.
     */
    @Synchronized
    fun tryCapture() {
        try {
            if (isProcessing) return

            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) return

            isProcessing = true
            // The polygon drawable belongs to the UI, so it is animated on the main thread.
            activity?.runOnUiThread { polygonOverlay?.startAnimating() }

            // evaluateCaptureStatus updates the statuses checked just below, so it has to run
            // first.
            ImageManager.evaluateCaptureStatus()
            if (ImageManager.clipingCalcStatus < ImageManager.ClipingCalcStatus.READY ||
                ImageManager.captureStatus != ImageManager.CaptureStatus.AUSLOESEN ||
                ImageManager.rectangleStatus != ImageManager.RectangleStatus.PASST
            ) {
                // If any condition is unmet, clipping is set back to RUNNING and the busy flag is
                // freed after analyzeDelay.
                ImageManager.clipingCalcStatus = ImageManager.ClipingCalcStatus.RUNNING
                scheduleClearBusy()
            } else takePicture(false)
        } catch (e: Exception) {
            // On an exception the flag is cleared at once, so the next frame is evaluated without
            // waiting.
            isProcessing = false
        }
    }

    fun scheduleClearBusy() = handler.postDelayed({ isProcessing = false }, analyzeDelay)

    /**
     * Tap-to-focus on the preview. It acts only on ACTION_UP, only once a camera is bound and only
     * while no capture is in progress. The tap's view coordinates become a metering point, and
     * focus and metering cancel automatically after 3 s. Every path, including a logged exception,
     * returns true.
     */
    fun manualFocus(event: MotionEvent): Boolean {
        try {
            if (event.action != MotionEvent.ACTION_UP) return true

            if (camera == null) return true

            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) return true

            val point: MeteringPoint = views!!.previewView.meteringPointFactory
                .createPoint(event.x, event.y)
            val action = FocusMeteringAction.Builder(point)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build()

            camera!!.cameraControl.startFocusAndMetering(action)
                .addListener({ }, mCameraExecutor)
        } catch (e: Exception) {
            ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("FragmentScan manualFocus Exception: "), Logger)
        }

        return true
    }

    /**
     * Launches PictureCaptureCoroutine on the fragment scope. manualTaken is true from the capture
     * button and false from tryCapture.
     */
    @Synchronized
    fun takePicture(manualTaken: Boolean) {
        scope.launch {
            PictureCaptureCoroutine(this@ScanFragment, manualTaken)(this)
        }
    }

    /**
     * Shows the shutter view and fades it to transparent over shutterDuration. The end action
     * hides it and restores full alpha, so the next run starts opaque.
     */
    fun playShutterAnimation() {
        try {
            views!!.shutter.visibility = View.VISIBLE
            views!!.shutter.animate()
                .alpha(0f)
                .setDuration(shutterDuration)
                .withEndAction {
                    try {
                        views!!.shutter.visibility = View.INVISIBLE
                        views!!.shutter.alpha = 1f
                    } catch (e: Exception) {
                        ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("FragmentScan shutter() endAction Exception: "), Logger)
                    }
                }
        } catch (e: Exception) {
            ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("FragmentScan shutter() Exception: "), Logger)
        }
    }

    /**
     * Toggles the finish button. A failure, such as when no view exists, is logged instead of
     * thrown.
     */
    fun setFinishEnabled(enabled: Boolean) {
        try {
            views!!.finishButton.isEnabled = enabled
        } catch (e: Exception) {
            ExceptionLogger.logError("FragmentScan enableFinishButton Exception: ", e, Logger)
        }
    }

    /**
     * With isAdd true, one more page is counted on the badge; with false, the badge resyncs with
     * Document.pageCount(). The finish layout is visible only while the count is above zero and
     * the fragment is not in rescan mode, so 0 pages or isRescan true leave it invisible.
     */
    fun updateBadge(isAdd: Boolean) {
        badgeDrawable!!.number = if (isAdd) badgeDrawable!!.number + 1 else Document.pageCount()
        views!!.finishButtonLayout.visibility = if (badgeDrawable!!.number > 0 && !isRescan) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Shows the configured focus hint by posting to the UI thread, so it can be called from any
     * thread. A null or blank hint shows nothing.
     */
    fun showFocusHint() {
        val hintText = ActivityDalrerex.documentScannerConfiguration.textConfig.textFocusHint
        if (!hintText.isNullOrBlank()) {
            activity?.runOnUiThread {
                try {
                    views?.hintText?.text = ActivityDalrerex.documentScannerConfiguration.textConfig.textFocusHint
                    views?.hintText?.visibility = View.VISIBLE
                } catch (e: Exception) {
                    ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("FragmentScan showFocusToast Exception: "), Logger)
                }
            }
        }
    }

    /**
     * Hides the focus hint, also through the UI thread.
     */
    fun hideFocusHint() {
        activity?.runOnUiThread {
            try {
                views?.hintText?.visibility = View.INVISIBLE
            } catch (e: Exception) {
                ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("FragmentScan hideFocusToast Exception: "), Logger)
            }
        }
    }

    /**
     * Hands a found GiroCode to ActivityDalrerex.finishWithAnalyzeData. captureStatus is set to
     * TAKE_PICTURE first, so the analyzer and tryCapture ignore further frames. If the hand-off
     * throws, ErrorAlertHandler runs inside runBlocking, which blocks the calling thread until it
     * returns, and then isFinishing and the finish button are restored.
     */
    fun finishWithGiroCode(giroCode: String) {
        try {
            isFinishing = true
            ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE
            (requireActivity() as ActivityDalrerex).finishWithAnalyzeData(giroCode)
        } catch (e: Exception) {
            val ctx = context
            val errorText = context?.resources?.getString(R.string.dalrerex__sdk_error_loading_page)
            val debugMessage = "FragmentScan finishGiroCodeScan Exception: $e"
            runBlocking {
                ErrorAlertHandler(ctx, debugMessage, errorText)
            }
            isFinishing = false
            setFinishEnabled(true)
        }
    }

    fun clearPolygon() {
        polygonOverlay?.let { it.clear() }
    }

    /**
     * Re-arms capturing after a capture. It clears blockTakePicture and isProcessing and sets
     * captureStatus back to UNGUELTIG, which lets the analyzer process frames again. It then runs
     * ResetCaptureTask on a new main-thread scope.
     */
    fun resetCaptureState() {
        try {
            blockTakePicture = false
            isProcessing = false
            ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG
            MainScope().launch {
                ResetCaptureTask(this@ScanFragment).run()
            }
        } catch (e: Exception) {
            ExceptionLogger.logError("FragmentScan enableFinishButton Exception: ", e, Logger)
        }
    }

    /**
     * Returns the torch button to its off look and resyncs the badge with the page count. It does
     * not switch the torch itself.
     */
    fun resetButtons() {
        updateTorchButton(false)
        updateBadge(false)
    }

    /**
     * Colors the torch button by its selected state: selected uses the secondary color and
     * unselected the scan-button foreground color. Each comes from the configuration when set,
     * otherwise from the SDK theme attribute.
     */
    fun updateTorchButton(torchOn: Boolean) {
        views!!.torchButton.isSelected = torchOn
        val context = requireContext()
        val colorConfigVal = ActivityDalrerex.documentScannerConfiguration.colorConfig
        // The selected state is listed first because a ColorStateList uses the first matching
        // state set. The negated entry matches whenever the button is not selected.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_selected)
        )

        val checkedColor =
            if (colorConfigVal.colorSecondary != null) context.resolveThemeColor(colorConfigVal.colorSecondary!!) else {
                val typedValue = TypedValue()
                ContextThemeWrapper(
                    DalrerexSDK.context,
                    ActivityDalrerex.documentScannerConfiguration.theme
                ).theme.resolveAttribute(R.attr.dalrerex_colorSecondary, typedValue, true)
                // A non-zero resourceId means the attribute points at a color resource, which is
                // loaded; otherwise the attribute holds the color value directly in data.
                if (typedValue.resourceId != 0) ContextCompat.getColor(context, typedValue.resourceId)
                else typedValue.data
            }
        val uncheckedColor =
            if (colorConfigVal.colorScanButtonsForeground != null) context.resolveThemeColor(
                colorConfigVal.colorScanButtonsForeground!!
            ) else {
                val typedValue = TypedValue()
                ContextThemeWrapper(
                    DalrerexSDK.context,
                    ActivityDalrerex.documentScannerConfiguration.theme
                ).theme.resolveAttribute(R.attr.dalrerex_colorScanButtonsForeground, typedValue, true)
                if (typedValue.resourceId != 0) ContextCompat.getColor(context, typedValue.resourceId)
                else typedValue.data
            }
        val colors = intArrayOf(checkedColor, uncheckedColor)

        views!!.torchButton.setTextColor(ColorStateList(states, colors))
        views!!.torchButton.iconTint = ColorStateList(states, colors)
    }

    /**
     * Asks the user, after the permission was denied, whether to open settings. A yes starts the
     * system app-details screen for the SDK context's package. In both cases the activity finishes
     * with RESULT_CANCELED.
     */
    suspend fun checkCameraPermission() {
        val context = requireContext()
        val message = getString(R.string.dalrerex__sdk_error_cameraPermission)
        val openSettings = GlobalScope.async { ErrorConfirmDialog.confirm(context, message) }.await()
        if (openSettings) {
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", DalrerexSDK.context.packageName, null)
            requireContext().startActivity(intent)
            (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
            (requireActivity() as ActivityDalrerex).finish()
        } else {
            (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
            (requireActivity() as ActivityDalrerex).finish()
        }
    }

    /**
     * Waits for focus, exposure and white balance to settle, showing the focus hint on the first
     * wait. The four loops run in order and share one budget: maxRetries starts at 60 and is
     * pre-decremented, so at most 59 waits of 50 ms (2.95 s) happen in total. For example, if
     * active scanning uses 40 waits, the remaining loops get 19.
     */
    suspend fun waitForFocusAndAE() {
        try {
            var hintShown = false
            var maxRetries = 60
            while (focusState == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN && --maxRetries > 0) {
                if (!hintShown) {
                    hintShown = true
                    showFocusHint()
                }
                delay(50)
            }
            while (focusState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN && --maxRetries > 0) {
                if (!hintShown) {
                    hintShown = true
                    showFocusHint()
                }
                delay(50)
            }
            while (exposureState == CameraMetadata.CONTROL_AE_STATE_SEARCHING && --maxRetries > 0) {
                if (!hintShown) {
                    hintShown = true
                    showFocusHint()
                }
                delay(50)
            }
            while (whiteBalanceState == CameraMetadata.CONTROL_AWB_STATE_SEARCHING && --maxRetries > 0) {
                if (!hintShown) {
                    hintShown = true
                    showFocusHint()
                }
                delay(50)
            }
        } catch (e: Exception) {
            ExceptionMessageLogger.logExceptionMessage(e, StringBuilder("FragmentScan waitForFocusAndAE() Exception: "), Logger)
        }
    }

    /**
     * Runs on every resume, including the first start, and clears frame analysis and capture state
     * so analysis starts over. Only after an earlier pause is the shutter blocked again and the
     * timer rescheduled.
     */
    override fun onResume() {
        super.onResume()
        // After a pause, blockTakePicture is set again and the shutter timer rescheduled.
        if (wasPaused) {
            blockTakePicture = true
            scheduleShutter()
        }
        isFinishing = false
        isPickerOpen = false
        ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG
        ImageManager.history.clear()
        ImageManager.currentRectangle.reset()
        isProcessing = false
        // Posted so resetButtons runs on the main loop after onResume returns.
        views!!.root.post { resetButtons() }
    }

    /**
     * Marks the picker as open so the analyzer drops frames until onResume, and records the pause
     * for onResume.
     */
    override fun onPause() {
        super.onPause()
        wasPaused = true
        isPickerOpen = true
    }

    /**
     * The executor and scope belong to this fragment instance. After this, no frame can be
     * analyzed and no scope coroutine keeps running.
     */
    override fun onDestroy() {
        super.onDestroy()
        mCameraExecutor.shutdown()
        scope.cancel()
    }

    /**
     * Undoes the portrait lock from onCreateView and drops the binding so the destroyed view tree
     * is no longer held.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        views = null
    }

    companion object {
        var instanceCount = 0

        // Picks a 4:3 capture size, preferring the second largest unless it is too large or too small
        fun pickBestSize(sizes: Array<Size>): Size {
            // Keeps sizes whose short-to-long side ratio lies strictly between 0.74 and 0.76.
            // Rounding up catches ratios in (0.74, 0.75] and rounding down those in [0.75, 0.76).
            // Example: 2999x4000 (0.74975) rounds up to 0.75 and is kept, while 1080x1920 (0.5625)
            // is dropped.
            val filtered = ArrayList<Size>().apply {
                for (s in sizes) {
                    val ratio = min(s.width, s.height).toDouble() / max(s.width, s.height)
                    val roundedUp = BigDecimal(ratio.toString()).setScale(2, RoundingMode.UP).toDouble()
                    val roundedDown = BigDecimal(ratio.toString()).setScale(2, RoundingMode.DOWN).toDouble()
                    if (ratio == 0.75 || roundedUp == 0.75 || roundedDown == 0.75) add(s)
                }
            }

            // No 4:3 size at all gives 0x0, which startCamera treats as below 3000 px.
            if (filtered.isEmpty()) return Size(0, 0)

            // Sorted by pixel count, largest first, so index 0 is the largest 4:3 size.
            filtered.sortWith(
                compareByDescending { it.width * it.height }
            )

            // Takes the second size. If its longer side is 4000 or more, it takes the third when
            // there is one, but goes back to the second if the third is under 3000. If the second
            // is under 3000, it takes the largest, and a single size is used as is. Example:
            // 4032x3024, 4000x3000, 3264x2448 gives 3264x2448; 4000x3000, 2048x1536 gives
            // 4000x3000.
            var potential = Size(0, 0)
            if (filtered.size > 1) {
                potential = filtered[1]
                if (max(potential.width, potential.height) >= 4000) {
                    if (filtered.size > 2) {
                        potential = filtered[2]
                    }
                    if (max(potential.width, potential.height) < 3000) {
                        potential = filtered[1]
                    }
                } else if (max(potential.width, potential.height) < 3000) {
                    potential = filtered[0]
                }
            } else {
                potential = filtered[0]
            }
            return potential
        }
    }

}
