/*
 * Runs a CameraX back-camera preview with an image-analysis use case whose frames go to
 * SingleAnalyzer, which reports found barcodes back through detectedBarcodesList. The scanner
 * configuration comes from intent extras and is stored in companion-level statics: a
 * BarcodeScannerConfiguration gives single mode, a BatchBarcodeScannerConfiguration gives batch
 * mode. onCreate runs initSystem, then initUI, then initActivity, and the camera itself starts
 * later in a previewView.post callback. BarcodeViewModel holds the scanned list; its LiveData
 * feeds finalBarcodes and, in batch mode, the bottom-sheet adapter, counter and buttons. Single
 * mode hands the first matching barcode to passDataToContracts, while the batch sheet's done
 * button hands over the whole list.
 */
package de.dalrerex.sdk.barcode.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.View
import androidx.activity.viewModels
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.common.util.concurrent.ListenableFuture
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.base.BaseActivity
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.core.SingleAnalyzer
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.barcodeMapper
import de.dalrerex.sdk.barcode.graphic.BarcodeReticleGraphic
import de.dalrerex.sdk.barcode.graphic.CameraReticleAnimator
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay
import de.dalrerex.sdk.barcode.helper.BarcodeScanResultListener
import de.dalrerex.sdk.barcode.utils.Extensions
import de.dalrerex.sdk.barcode.utils.PERMISSIONS_REQUEST_CODE
import de.dalrerex.sdk.barcode.utils.resolutionsChecker
import de.dalrerex.sdk.barcode.utils.getDisplaySmartSize
import de.dalrerex.sdk.barcode.utils.previewChecker
import de.dalrerex.sdk.barcode.utils.permissionsChecker
import de.dalrerex.sdk.barcode.viewmodels.BarcodeViewModel
import de.dalrerex.sdk.dalrerex_sdk_barcode.R
import de.dalrerex.sdk.dalrerex_sdk_barcode.databinding.ActivityBarcodeScanBinding
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BarcodeScanActivity : BaseActivity(), BarcodeScanResultListener {
    companion object {
        /**
         * Written in initSystem on every onCreate and read by UI setup, SingleAnalyzer and the
         * success handlers. Which of the two is non-null decides the mode, and if both are set,
         * both single and batch branches run.
         */
        @JvmStatic var barcodeScannerConfiguration: BarcodeScannerConfiguration? = null
        @JvmStatic var batchBarcodeScannerConfiguration: BatchBarcodeScannerConfiguration? = null

        @JvmStatic
        fun newBarcodeScanIntent(context: Context): Intent {
            return Intent(context, BarcodeScanActivity::class.java)
        }
    }

    private lateinit var binding: ActivityBarcodeScanBinding
    private lateinit var barcodesAdapter: BarcodesAdapter
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private val viewModel by viewModels<BarcodeViewModel>()

    /**
     * Replaced by the analyzer's list in detectedBarcodesList and then cut down in place by the
     * clear and delete actions.
     */
    private var detectedBarcodes = mutableListOf<Barcode>()
    /**
     * Kept equal to the view model's list after barcodeMapper and with nulls dropped; the success
     * handler and the done button read it.
     */
    private var finalBarcodes = listOf<Barcode>()

    //CameraX
    private lateinit var cameraProvider: ListenableFuture<ProcessCameraProvider>
    private var camera: Camera? = null
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var singleAnalyzer: SingleAnalyzer

    /**
     * Screen sizes are set synchronously in initScreenResolutions, so they are ready before the
     * posted startCamera uses them.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    /**
     * The preview sizes are only filled once previewView has been laid out, inside a post
     * callback.
     */
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0

    /**
     * Flash state returned by bindingFlashButton on each tap and passed back on the next tap.
     */
    private var turnFlash: Boolean = false

    /**
     * initUI reads the configurations that initSystem stores, for example in initBottomImage and
     * updateCount, so this order must stay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSystem()
        initUI()
        initActivity()
    }

    override fun initSystem() {
        //Check permissions
        permissionsChecker()

        // Each configuration is looked up under its class's toString as the key, the same key the
        // caller must use when filling the intent.
        batchBarcodeScannerConfiguration = intent?.let {
            with(Extensions) { it.getSerializable(
                BatchBarcodeScannerConfiguration::class.toString(),
                BatchBarcodeScannerConfiguration::class.java
            ) }
        }
        barcodeScannerConfiguration = intent?.let {
            with(Extensions) { it.getSerializable(
                BarcodeScannerConfiguration::class.toString(),
                BarcodeScannerConfiguration::class.java
            ) }
        }
    }

    override fun initUI() {
        // binding must be assigned before any later init step, since all of them reach views
        // through it.
        binding = ActivityBarcodeScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val graphicOverlay: GraphicOverlay = binding.graphicOverlay
        setBoxShape(graphicOverlay)

        initScreenResolutions()
        initGraphicOverlay()
        initToolbarIcons(binding)
        initBottomSheet(binding)
        initBottomImage(binding)
        initTextConfiguration(binding)
        // The sheet starts at count 0 with clear and done disabled until barcodes arrive.
        updateCount(binding, 0)
        deactivateBottomSheetButtons(binding, 0)
    }

    override fun initActivity() {
        // Posting defers the camera start until previewView is attached, so previewView.display is
        // available for the rotation. Posts to the same view run in order, so
        // initScreenResolutions' posted sizing runs first.
        binding.previewView.post {
            startCamera()
        }

        // This observer only mirrors the list into finalBarcodes; batch UI updates come from the
        // observers added in updateBottomSheet.
        viewModel.barcodes.observe(this) { values ->
            values ?: return@observe
            finalBarcodes = barcodeMapper(values).filterNotNull()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun detectedBarcodesList(detectedBarcodes: List<Barcode>) {
        // Called through BarcodeScanResultListener by the analyzer; the list is stored as given,
        // and the view model gets a separate copy.
        this.detectedBarcodes = detectedBarcodes as MutableList<Barcode>
        viewModel.setBarcodes(detectedBarcodes.toMutableList())
        onSuccessBarcodeScan()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is cancelled, counts as denied; only the
        // first result is checked.
        val isCameraPermissionGranted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (!isCameraPermissionGranted)  {
                // closeDueToNoPermission suspends while it waits for the dialog answer, so it
                // needs a coroutine.
                MainScope().launch {
                    closeDueToNoPermission()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // cameraExecutor is created only inside the posted startCamera, so an activity destroyed
        // before that runs would throw on a plain access.
        val isCameraExecutorInitialized = ::cameraExecutor.isInitialized
        if (isCameraExecutorInitialized) {
            cameraExecutor.shutdown()
        }
        // singleAnalyzer is likewise only assigned once the camera provider listener has run.
        if (::singleAnalyzer.isInitialized) {
            singleAnalyzer.stop()
        }
    }

    private fun initGraphicOverlay() {
        val graphicOverlay = binding.graphicOverlay
        val reticleAnimator: CameraReticleAnimator =
            CameraReticleAnimator(graphicOverlay)

        val reticleGraphic: BarcodeReticleGraphic =
            BarcodeReticleGraphic(
                graphicOverlay,
                reticleAnimator
            )
        val currentConfig = currentConfig
        // The reticle is drawn only when showDetectionFrame is true, and it animates only if
        // showDetectionAnimation is also set; a null config shows neither.
        if (currentConfig?.showDetectionFrame == true) {
            graphicOverlay.add(reticleGraphic)
            if (currentConfig.showDetectionAnimation)
               reticleAnimator.start()
        }
    }

    @SuppressLint("UnsafeOptInUsageError", "NewApi")
    private fun startCamera() {
        //Instance ProcessCameraProvider
        val cameraProviderFuture = ProcessCameraProvider.getInstance((this))
        // A single-thread executor keeps frame analysis off the main thread and runs frames one at
        // a time.
        cameraExecutor = Executors.newSingleThreadExecutor()

        val previewView = binding.previewView

        // The listener runs on the main executor, so the view access and lifecycle binding below
        // happen on the main thread.
        cameraProviderFuture.addListener({
            try {
                //instance camera provider
                cameraProvider = cameraProviderFuture

                // Uses the checked screen size from initScreenResolutions, so preview and analysis
                // target the same proportions.
                val aspectRatio = aspectRatio(screenWidth, screenHeight)
                val rotation = previewView.display.rotation

                //preview use case
                val preview = Preview.Builder()
                    .setTargetAspectRatio(aspectRatio)
                    .setTargetRotation(rotation)
                    .build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                //image analyzer use case
                val graphicOverlay: GraphicOverlay = binding.graphicOverlay

                // Every startCamera call builds a new analyzer, and onDestroy stops only the most
                // recent one.
                singleAnalyzer = SingleAnalyzer(
                    barcodeScannerConfiguration,
                    batchBarcodeScannerConfiguration,
                    graphicOverlay,
                    this, viewModel, previewView, this)
                val imageAnalyzer = ImageAnalysis.Builder()
                    .setTargetRotation(rotation)
                    .setTargetResolution(Size(screenWidth, screenHeight))
                    .build()
                imageAnalyzer.setAnalyzer(cameraExecutor, singleAnalyzer)

                //set CameraSelector property to provide camera
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Observers on the previous camera's state are removed before rebinding, so they
                // do not stay attached to a camera that is no longer in use.
                if (camera != null) {
                    removeCameraStateObservers(camera!!.cameraInfo)
                }

                // Unbind use cases before rebinding
                cameraProvider.get().unbindAll()
                //bind use cases and return camera
                camera = cameraProvider.get().bindToLifecycle(
                    this, cameraSelector, preview, imageAnalyzer
                )

                // camera was assigned on the line above, so the non-null assertion holds here.
                initTapToFocusAndPinchZoom(previewView, camera!!)

            } catch (e: ExecutionException) {
                closeDueToError(
                    getString(R.string.error_loading_page),
                    "FragmentScan startCamera() ExecutionException\n\nMessage:\n\n${e.message}\n\nStackTrace:\n\n${e.stackTraceToString()}"
                )
            } catch (e: InterruptedException) {
                closeDueToError(
                    getString(R.string.error_loading_page),
                    "FragmentScan startCamera() InterruptedException\n\nMessage:\n\n${e.message}\n\nStackTrace:\n\n${e.stackTraceToString()}"
                )
            } catch (e: Exception) {
                closeDueToError(
                    getString(R.string.error_loading_page),
                    "FragmentScan startCamera() Exception\n\nMessage:\n\n${e.message}\n\nStackTrace:\n\n${e.stackTraceToString()}"
                )
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun closeDueToError(message: String, debugMessage: String) {
        // finish is called only after showError returns inside the coroutine.
        MainScope().launch() {
            AlertHandler.showError(
                this@BarcodeScanActivity,
                message,
                debugMessage
            )
            finish()
        }
    }

    private fun removeCameraStateObservers(cameraInfo: CameraInfo) {
        cameraInfo.cameraState.removeObservers(this)
    }

    private fun onSuccessBarcodeScan() {
        // When barcodeType is set, a result is passed only if the first barcode has that type. For
        // example, a QR type with an EAN first entry gives no result and no feedback. Without a
        // type, the first barcode is always passed.
        barcodeScannerConfiguration?.let {
            if (it.barcodeType != null) {
                if (finalBarcodes.first().type == it.barcodeType) {
                    passDataToContracts(finalBarcodes.first(), it.barcodeType)
                    onSuccessScan()
                }
            } else {
                passDataToContracts(finalBarcodes.first(), it.barcodeType)
                onSuccessScan()
            }
        }
        // Batch mode only gives feedback here; results are handed over by the done button.
        batchBarcodeScannerConfiguration?.let {
            onSuccessScan()
        }
    }

    private fun onSuccessScan() {
        val currentConfig = currentConfig
        // Beep and vibration both depend on currentConfig being non-null.
        currentConfig?.let {
            beepOnSuccess(currentConfig)
            vibrateOnSuccess(this, currentConfig)
        }
    }

    private fun initTextConfiguration(binding: ActivityBarcodeScanBinding) {
        // Titles are string resource IDs; a missing ID sets the text to null.
        val textConfig = currentConfig?.textConfig

        binding.bottomSheet.clearTextBottomSheet.text =
            textConfig?.clearButtonTitle?.let { resources.getString(it) }
        binding.bottomSheet.doneTextBottomSheet.text =
            textConfig?.finishButtonTitle?.let { resources.getString(it) }
        binding.txtPointer.text =
            textConfig?.detectionHintTitle?.let { resources.getString(it) }
    }

    private fun updateCount(binding: ActivityBarcodeScanBinding, count: Int = 0) {
        // barcodeCountTitle is a format string filled with count, so 3 barcodes formats it with 3;
        // without a batch config the text is set to null.
        val textConfig = batchBarcodeScannerConfiguration?.textConfig
        binding.bottomSheet.codesTextBottomSheet.text =
            textConfig?.barcodeCountTitle?.let { resources.getString(it, count) }
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    private fun updateBottomSheet(binding: ActivityBarcodeScanBinding) {
        if (batchBarcodeScannerConfiguration != null) {
            // Each call adds another observer that syncs the adapter, counter and buttons with the
            // view model list. detectedBarcodes is seeded from it only while empty.
            viewModel.barcodes.observe(this) { values ->
                values ?: return@observe

                if (detectedBarcodes.isEmpty())
                    detectedBarcodes.addAll(values)

                barcodesAdapter.submitList(values)
                barcodesAdapter.notifyDataSetChanged()
                updateCount(binding, values.size)

                //deactivate buttons if recyclerview is 0 items
                deactivateBottomSheetButtons(binding, values.size)
            }

            // Done hands over the whole mapped list and closes the activity.
            binding.bottomSheet.doneTextBottomSheet.setOnClickListener {
                passDataToContracts(finalBarcodes)
                finish()
            }
        }

        // Clear empties both the local list and the view model, then rebuilds the sheet and
        // disables the buttons directly.
        binding.bottomSheet.clearTextBottomSheet.setOnClickListener {
            if (detectedBarcodes.isNotEmpty())
                detectedBarcodes.clear()
            viewModel.clearBarcodes()
            updateBottomSheet(this.binding)
            barcodesAdapter.notifyDataSetChanged()
            deactivateBottomSheetButtons(binding, 0)
        }
    }

    private fun initBottomSheet(binding: ActivityBarcodeScanBinding) {
        currentConfig?.let {
            // Only batch mode creates barcodesAdapter and bottomSheetBehavior; with a null config
            // neither branch runs and the sheet keeps its layout visibility.
            if (it is BatchBarcodeScannerConfiguration) {
                bottomSheetBehavior = BottomSheetBehavior.from(this.binding.bottomSheet.bottomSheetLayout)
                barcodesAdapter = BarcodesAdapter(::deleteBarcodeItemFromRecyclerView)
                binding.bottomSheet.barcodesRecyclerview.adapter = barcodesAdapter

                binding.bottomSheet.barcodesRecyclerview.layoutManager =
                    LinearLayoutManager(this)

                binding.bottomSheet.bottomSheetLayout.visibility = View.VISIBLE
                updateBottomSheet(binding)
            } else {
                binding.bottomSheet.bottomSheetLayout.visibility = View.GONE
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun deleteBarcodeItemFromRecyclerView(deletedBarcode: Barcode) {
        if (detectedBarcodes.isNotEmpty()) {
            detectedBarcodes.remove(deletedBarcode)
        }
        viewModel.removeBarcodes(deletedBarcode)
        updateBottomSheet(binding)
        barcodesAdapter.notifyDataSetChanged()
    }

    private fun deactivateBottomSheetButtons(binding: ActivityBarcodeScanBinding, count: Int) {
        // The buttons are enabled exactly when count is non-zero.
        if (count == 0) {
            binding.bottomSheet.clearTextBottomSheet.isEnabled = false
            binding.bottomSheet.doneTextBottomSheet.isEnabled = false
        } else {
            binding.bottomSheet.clearTextBottomSheet.isEnabled = true
            binding.bottomSheet.doneTextBottomSheet.isEnabled = true
        }
    }

    private fun initToolbarIcons(binding: ActivityBarcodeScanBinding) {
        binding.btnCloseIconToolbar.setOnClickListener {
            finish()
        }

        binding.btnFlashIconToolbar.setOnClickListener {
            turnFlash = bindingFlashButton(binding.btnFlashIconToolbar, turnFlash, camera)
        }
    }

    private fun initBottomImage(binding: ActivityBarcodeScanBinding) {
        // The bottom image is shown only in single mode and only when a resource ID is set.
        barcodeScannerConfiguration?.bottomImage?.let {
            binding.bottomImage.setImageResource(it)
            binding.bottomImage.visibility = View.VISIBLE
        }
    }

    private suspend fun closeDueToNoPermission() {
        // A positive answer opens the app's system settings page for DalrerexSDK.context's
        // package; either answer closes the scanner.
        val isSettings = AlertHandler.showQuestion(
            this,
            getString(R.string.error_cameraPermission)
        )
        if (isSettings) {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri: Uri = Uri.fromParts("package", DalrerexSDK.context.packageName, null)
            intent.data = uri
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    @Suppress("DEPRECATION")
    private fun initScreenResolutions() {
        val defaultDisplay = this.windowManager.defaultDisplay
        val screenResolutions = getDisplaySmartSize(defaultDisplay)
        val checkedScreenResolutions = resolutionsChecker(screenResolutions.size)

        val previewView = binding.previewView

        screenWidth = checkedScreenResolutions.width
        screenHeight = checkedScreenResolutions.height

        binding.previewView.post {
            val checkedPreviewResolutions = previewChecker(
                checkedScreenResolutions,
                Size(previewView.width, previewView.height)
            )
            previewWidth = checkedPreviewResolutions.width
            previewHeight = checkedPreviewResolutions.height

            previewView.layoutParams.width = previewWidth
            previewView.layoutParams.height = previewHeight

            // The overlay is sized to the screen, while the preview takes the checked preview
            // size, so the two may differ.
            binding.graphicOverlay.layoutParams.width = screenWidth
            binding.graphicOverlay.layoutParams.height = screenHeight
        }
    }
}
