/*
 * Runs a CameraX screen that finds several barcodes at once and collects them into a bottom-sheet
 * list that the user can edit and return. onCreate runs initSystem, initUI and initActivity in
 * that order: the scan configuration is read from the launching intent first, because the text
 * setup and the camera analyzer both read it from the companion field. Camera frames go to
 * MultiAnalyzer on a background executor, and results come back through detectedBarcodesList into
 * BarcodeViewModel. LiveData observers on that model keep the list, the counter, the button states
 * and finalBarcodes in step, and the Done button returns finalBarcodes.
 */
package de.dalrerex.sdk.barcode.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Size
import android.view.View
import androidx.activity.viewModels
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.common.util.concurrent.ListenableFuture
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.base.BaseActivity
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.core.MultiAnalyzer
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.barcodeMapper
import de.dalrerex.sdk.barcode.helper.BarcodeScanResultListener
import de.dalrerex.sdk.barcode.utils.Extensions
import de.dalrerex.sdk.barcode.utils.PERMISSIONS_REQUEST_CODE
import de.dalrerex.sdk.barcode.utils.getDisplaySmartSize
import de.dalrerex.sdk.barcode.utils.permissionsChecker
import de.dalrerex.sdk.barcode.utils.previewChecker
import de.dalrerex.sdk.barcode.utils.resolutionsChecker
import de.dalrerex.sdk.barcode.viewmodels.BarcodeViewModel
import de.dalrerex.sdk.dalrerex_sdk_barcode.R
import de.dalrerex.sdk.dalrerex_sdk_barcode.databinding.ActivityMultiBarcodeScanBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/*
 * Activity for detecting multiple barcodes
 * - Retrieves multiBarcodeScanConfiguration from the calling activity
 * - Enables detection of multiple barcodes
 */
class MultiBarcodeScanActivity : BaseActivity(), BarcodeScanResultListener {

    /**
     * Assigned in initUI; every init helper after it dereferences this binding.
     */
    private lateinit var binding : ActivityMultiBarcodeScanBinding
    private val viewModel: BarcodeViewModel by viewModels()
    /**
     * Mapped, null-free copy of the view model's list, refreshed by the observer in initActivity
     * and returned when Done is pressed.
     */
    private var finalBarcodes : List<Barcode> = emptyList()
    /**
     * Local mirror of the analyzer's latest batch; the delete and clear handlers trim it alongside
     * the view model.
     */
    private var detectedBarcodes = mutableListOf<Barcode>()
    private lateinit var barcodesAdapter: BarcodesAdapter
    private lateinit var bottomSheetBehavior : BottomSheetBehavior<ConstraintLayout>
    /**
     * Holds the provider future once its listener fires; get() is only called inside that
     * listener, where the future has already completed.
     */
    private lateinit var cameraProvider : ListenableFuture<ProcessCameraProvider>
    /**
     * Null until the first successful bind; flash toggling passes it as is, so taps before binding
     * hand null to bindingFlashButton.
     */
    private var camera : Camera? = null
    /**
     * Created in startCamera and shut down in onDestroy; analysis runs on this single thread
     * instead of the main thread.
     */
    private lateinit var cameraExecutor : ExecutorService
    private lateinit var multiAnalyzer : MultiAnalyzer
    /**
     * Screen values come from resolutionsChecker and size both the analysis target and the
     * overlay; preview values come from previewChecker and size only the PreviewView.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var previewWidth = 0
    private var previewHeight = 0
    /**
     * Current flash state, replaced by whatever bindingFlashButton returns on each tap.
     */
    private var turnFlash = false

    companion object {
        /**
         * Static so the analyzer and other code can reach the configuration; it is lateinit, so
         * any read before initSystem assigns it throws.
         */
        @JvmStatic
        lateinit var multiBarcodeScanConfiguration : MultiBarcodeScanConfiguration
    }

    @SuppressLint("UnsafeOptInUsageError", "NewApi")
    private fun startCamera() {
        // The provider future is asynchronous; all use cases are built and bound in the listener
        // below, which runs on the main executor.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraExecutor = Executors.newSingleThreadExecutor()

        val previewView = binding.previewView

        cameraProviderFuture.addListener({
            try {
                this.cameraProvider = cameraProviderFuture
                // previewView.display is read here, so this must run after the view is attached,
                // which the post in initActivity ensures.
                val aspectRatio = aspectRatio(screenWidth, screenHeight)
                val rotation = previewView.display.rotation

                val preview = Preview.Builder()
                    .setTargetAspectRatio(aspectRatio)
                    .setTargetRotation(rotation)
                    .build()

                // Connects the preview stream to the PreviewView surface.
                preview.setSurfaceProvider(binding.previewView.surfaceProvider)

                val overlayView = binding.multiGraphicOverlay

                // The analyzer gets the configuration, overlay, view model and preview view, and
                // this activity twice, so it can draw boxes and report results through
                // detectedBarcodesList.
                multiAnalyzer = MultiAnalyzer(
                    multiBarcodeScanConfiguration,
                    overlayView,
                    this,
                    viewModel,
                    previewView,
                    this
                )

                // Image analyzer
                val imageAnalyzer = ImageAnalysis.Builder()
                    .setTargetResolution(Size(screenWidth, screenHeight))
                    .setTargetRotation(rotation)
                    .build()

                // Frames are analysed on cameraExecutor, so MultiAnalyzer's callbacks start off
                // the main thread.
                imageAnalyzer.setAnalyzer(
                    cameraExecutor,
                    multiAnalyzer
                )

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Drops this activity's observers on the previous camera's state before a rebind.
                camera?.let { removeCameraStateObservers(it.cameraInfo) }

                // Unbinding every use case first lets bindToLifecycle attach the new preview and
                // analysis pair without clashing with earlier bindings.
                this.cameraProvider.get().unbindAll()
                camera = this.cameraProvider.get().bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalyzer
                )

                // Tap-to-focus and pinch-zoom need the bound camera, so they are wired only after
                // binding succeeds.
                initTapToFocusAndPinchZoom(binding.previewView, this.camera)

            } catch (exc: ExecutionException) {
                // The ExecutionException and InterruptedException branches cover get() on the
                // future; the last branch catches anything else from building or binding. All
                // three show the same title and close the screen.
                closeDueToError(
                    getString(R.string.error_loading_page),
                    "FragmentScan startCamera() ExecutionException: ${exc.message}"
                )
            } catch (exc: InterruptedException) {
                closeDueToError(
                    getString(R.string.error_loading_page),
                    "FragmentScan startCamera() InterruptedException: ${exc.message}"
                )
            } catch (exc: Exception) {
                closeDueToError(
                    getString(R.string.error_loading_page),
                    "FragmentScan startCamera() Exception: ${exc.message}"
                )
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // Displays error information and closes the activity
    private fun closeDueToError(errorTitle: String, errorMessage: String) {
        // Runs on the main dispatcher, so finish() is called after showError returns and the
        // dialog can be shown from any thread.
        MainScope().launch {
            AlertHandler.showError(this@MultiBarcodeScanActivity, errorTitle, errorMessage)
            finish()
        }
    }

    private fun removeCameraStateObservers(cameraInfo: CameraInfo) {
        // Removes only observers owned by this activity's lifecycle from the camera state
        // LiveData.
        cameraInfo.cameraState.removeObservers(this)
    }

    // Initializes the bottom sheet for managing detected barcodes
    private fun initBottomSheet(activityBinding: ActivityMultiBarcodeScanBinding) {
        // Stored for later control of the sheet; the sheet view is also forced visible at the end
        // of this method.
        bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet.bottomSheetLayout)
        // Each row's delete action calls back into deleteBarcodeItemFromRecyclerView with that
        // row's barcode.
        barcodesAdapter = BarcodesAdapter(::deleteBarcodeItemFromRecyclerView)
        activityBinding.bottomSheet.barcodesRecyclerview.apply {
            adapter = barcodesAdapter
            layoutManager = LinearLayoutManager(this@MultiBarcodeScanActivity)
        }
        activityBinding.bottomSheet.bottomSheetLayout.visibility = View.VISIBLE
    }

    // Removes a barcode item from the RecyclerView
    @SuppressLint("NotifyDataSetChanged")
    fun deleteBarcodeItemFromRecyclerView(barcode: Barcode) {
        if (detectedBarcodes.isNotEmpty()) {
            // Removes only the first matching entry, using Barcode equality.
            detectedBarcodes.remove(barcode)
        }
        // The view model is the source of truth; its LiveData update drives the adapter, the
        // counter and the button states.
        viewModel.removeBarcodes(barcode)
        // Calling updateBottomSheet again registers a new observer and rebinds the button
        // listeners; LiveData delivers the current list to the new observer at once.
        updateBottomSheet(binding)
        barcodesAdapter.notifyDataSetChanged()
    }

    // Updates the bottom sheet with the current list of barcodes
    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    private fun updateBottomSheet(activityBinding: ActivityMultiBarcodeScanBinding) {
        // Whenever the list changes, the adapter, the count text and the Clear/Done enablement are
        // refreshed together; a null value is ignored.
        viewModel.barcodes.observe(this) { barcodes ->
            barcodes?.let { theBarcodes ->
                barcodesAdapter.submitList(theBarcodes)
                barcodesAdapter.notifyDataSetChanged()
                updateCount(activityBinding, theBarcodes.size)
                deactivateBottomSheetButtons(activityBinding, theBarcodes.size)
            }
        }

        // finalBarcodes is filled by the observer in initActivity, so Done returns the mapped list
        // as of the last emission.
        activityBinding.bottomSheet.doneTextBottomSheet.setOnClickListener {
            // pass back the list of scanned barcodes:
            passDataToContracts(finalBarcodes)
            finish()
        }

        // Clear empties both the local mirror and the view model, then disables both buttons right
        // away instead of waiting for the observer.
        activityBinding.bottomSheet.clearTextBottomSheet.setOnClickListener {
            if (detectedBarcodes.isNotEmpty()) {
                detectedBarcodes.clear()
            }
            viewModel.clearBarcodes()
            updateBottomSheet(binding)
            barcodesAdapter.notifyDataSetChanged()
            deactivateBottomSheetButtons(activityBinding, 0)
        }

    }

    /**
     * count is formatted into the configured string resource, e.g. 3 barcodes with a title like
     * "%d codes" gives "3 codes"; if barcodeCountTitle is null, the text is set to null and the
     * label shows nothing.
     */
    private fun updateCount(
        activityBinding: ActivityMultiBarcodeScanBinding,
        count: Int? = 0
    ) {
        // get values from the multiBarcodeScanConfiguration to set:
        val barcodeScanTextConfig = multiBarcodeScanConfiguration.textConfig

        activityBinding.bottomSheet.codesTextBottomSheet.text =
            barcodeScanTextConfig.barcodeCountTitle?.let {
                resources.getString(
                    it,
                    count
                )
            }
    }

    /**
     * Both buttons are enabled exactly when size is non-zero, so Done and Clear cannot be pressed
     * on an empty list.
     */
    private fun deactivateBottomSheetButtons(
        activityBinding: ActivityMultiBarcodeScanBinding,
        size: Int
    ) {
        val bottomSheetBinding = activityBinding.bottomSheet
        if (size == 0) {
            bottomSheetBinding.apply {
                clearTextBottomSheet.isEnabled = false
                doneTextBottomSheet.isEnabled = false
            }
        } else {
            bottomSheetBinding.apply {
                clearTextBottomSheet.isEnabled = true
                doneTextBottomSheet.isEnabled = true
            }
        }
    }

    // Sets up the text configurations for various UI elements
    private fun initTextConfiguration(activityBinding: ActivityMultiBarcodeScanBinding) {
        // get values from the multiBarcodeScanConfiguration to set:
        val multiBarcodeScanTextConfig = multiBarcodeScanConfiguration.textConfig

        // Each title is an optional string resource id from the configuration; a null id clears
        // the text instead of keeping the layout default.
        activityBinding.bottomSheet.clearTextBottomSheet.text =
            multiBarcodeScanTextConfig.clearButtonTitle?.let {
                resources.getString(
                    it
                )
            }
        activityBinding.bottomSheet.doneTextBottomSheet.text =
            multiBarcodeScanTextConfig.finishButtonTitle?.let {
                resources.getString(
                    it
                )
            }
        activityBinding.txtPointer.text =
            multiBarcodeScanTextConfig.detectionHintTitle?.let { resources.getString(it) }
    }

    private fun initToolbarIcons(activityBinding: ActivityMultiBarcodeScanBinding) {
        activityBinding.btnCloseIconToolbar.setOnClickListener {
            finish()
        }

        activityBinding.btnFlashIconToolbar.setOnClickListener {
            // bindingFlashButton gets the old state and the camera and returns the new state,
            // which is stored for the next tap.
            turnFlash = bindingFlashButton(
                activityBinding.btnFlashIconToolbar, turnFlash, camera
            )
        }
    }

    private suspend fun closeDueToNoPermission() {
        // showQuestion suspends until the user answers; true opens this app's system settings page
        // so permission can be granted there, and the screen closes either way.
        if ((AlertHandler.showQuestion(this, getString(R.string.error_cameraPermission)))) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The package name comes from the SDK context, not from this activity.
                val uri: Uri = Uri.fromParts("package", DalrerexSDK.context.packageName, null)
                data = uri
            }
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    private fun initScreenResolutions() {

        // setup UI elements
        val defaultDisplay = windowManager.defaultDisplay
        // Screen resolution is worked out from the default display, then adjusted by
        // resolutionsChecker.
        val displaySize = getDisplaySmartSize(defaultDisplay)
        val resolutions = resolutionsChecker(displaySize.size)

        val previewView = binding.previewView
        val overlayView = binding.multiGraphicOverlay

        screenWidth = resolutions.width
        screenHeight = resolutions.height

        // Posted so the PreviewView has been measured; previewChecker needs its real width and
        // height alongside the screen resolution.
        binding.previewView.post {
            val previewResolution = previewChecker(resolutions, Size(previewView.width, previewView.height))
            previewWidth = previewResolution.width
            previewHeight = previewResolution.height

            previewView.layoutParams.width = previewWidth
            previewView.layoutParams.height = previewHeight

            // The overlay is sized to the analysis resolution rather than the preview size, so
            // boxes drawn in frame coordinates line up with the overlay.
            overlayView.layoutParams.width = screenWidth
            overlayView.layoutParams.height = screenHeight
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: initSystem sets the configuration that initUI reads through
        // initTextConfiguration and updateCount.
        initSystem()
        initUI()
        initActivity()
    }

    override fun initSystem() {
        // Runs the shared permission check; a denial is handled in onRequestPermissionsResult.
        permissionsChecker()
        // The !! makes a launch without a serialized configuration fail at once with a
        // NullPointerException.
        multiBarcodeScanConfiguration = with(Extensions) { intent.getSerializable(
            MultiBarcodeScanConfiguration::class.toString(),
            MultiBarcodeScanConfiguration::class.java
        )!! }
    }

    override fun initUI() {
        // binding
        binding =
            ActivityMultiBarcodeScanBinding.inflate(layoutInflater)
        // The binding must be inflated and set before any helper below touches its views.
        setContentView(binding.root)

        // setup UI elements
        initScreenResolutions()
        initToolbarIcons(binding)
        initBottomSheet(binding)
        initTextConfiguration(binding)
        updateBottomSheet(binding)
        // The sheet starts with zero items, so Clear and Done start disabled and the counter shows
        // 0.
        deactivateBottomSheetButtons(binding, 0)
        updateCount(binding, 0)
    }

    override fun initActivity() {
        // init camera
        binding.previewView.post {
            // Queued on the PreviewView after the resize post from initScreenResolutions, so the
            // camera starts once the view is attached and sized.
            startCamera()
        }

        // Keeps finalBarcodes in sync with the view model; barcodeMapper can yield nulls, which
        // are dropped.
        viewModel.barcodes.observe(this) { barcodes ->
            barcodes?.let { theBarcodes ->
                finalBarcodes = barcodeMapper(theBarcodes).filterNotNull()
            }
        }

    }

    override fun detectedBarcodesList(detectedBarcodes: List<Barcode>) {
        // Keeps a reference to the analyzer's list rather than a copy; the cast only reinterprets
        // it.
        this.detectedBarcodes = detectedBarcodes as MutableList<Barcode>

        if (this.detectedBarcodes.isEmpty()) {
            this.detectedBarcodes.addAll(detectedBarcodes)
        }

        // add scanned barcodes list to viewModel
        viewModel.setBarcodes(detectedBarcodes.toMutableList())

        // Vibration or Beep sound on success scan
        beepOnSuccess(multiBarcodeScanConfiguration)
        // Beep and vibration each follow the configuration and fire once per delivered batch.
        vibrateOnSuccess(this, multiBarcodeScanConfiguration)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, gives null here and counts as
        // a denial.
        val granted = grantResults.firstOrNull()
        // Only this SDK's request code is handled; anything but an explicit grant leads to
        // closeDueToNoPermission.
        if (requestCode == PERMISSIONS_REQUEST_CODE && (granted == null || granted != PackageManager.PERMISSION_GRANTED)) {
            // User has not accepted permissions: quit
            MainScope().launch {
                closeDueToNoPermission()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both checks are needed because the screen can close before startCamera, or before its
        // listener, has assigned these fields.
        if (this::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        if (this::multiAnalyzer.isInitialized) {
            // Stops the analyzer after the executor has been told to shut down, so queued frames
            // are not run further.
            multiAnalyzer.stop()
        }
    }
}
