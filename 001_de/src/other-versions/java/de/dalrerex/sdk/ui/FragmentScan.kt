/*
 * Runs the document scanning screen on top of CameraX, binding a preview, a frame analyzer and a
 * still-image capture to the back camera. Each analysis frame runs on a single-thread executor and
 * goes to ImageManager; drawRect then either starts an automatic capture or re-arms itself 200 ms
 * later through the mPauseDrawing flag. State is shared across threads through
 * ImageManager.captureStatus and the flags mPauseDrawing and mBlockTakePicture, which the delayed
 * handler posts clear. The camera starts only after the one-time edge detection dialog is
 * dismissed and camera permission is granted. Finishing waits for WorkerBatch and then replaces
 * this fragment with FragmentEditImage.
 */
package de.dalrerex.sdk.ui

import android.Manifest
import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.replace
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.transition.MaterialSharedAxis
import com.google.common.util.concurrent.ListenableFuture

import de.dalrerex.sdk.Document
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.ImageManager.CaptureStatus
import de.dalrerex.sdk.ui.ImageManager.ClipingCalcStatus
import de.dalrerex.sdk.ui.ImageManager.RectangleStatus
import de.dalrerex.sdk.ui.databinding.FragmentScanBinding

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fragment for the scan screen. The camera is bound to this fragment's own lifecycle, while the
 * binding, menu and badge belong to its view.
 */
class FragmentScan : Fragment() {
    /**
     * View binding. It is valid only between onCreateView and onDestroyView; every access uses !!,
     * so callbacks that run after onDestroyView would throw.
     */
    private var mViewBinding: FragmentScanBinding? = null

    /**
     * Created and bound in startCamera; it stays null until the camera provider future completes.
     */
    var mImageCapture: ImageCapture? = null
    private var mImageAnalyzer: ImageAnalysis? = null
    /**
     * Result of bindToLifecycle. manualFocus and toggleTorch do nothing while it is null.
     */
    private var mCamera: Camera? = null
    private var focusToast: Toast? = null
    /**
     * Badge on the finish button that shows the number of pages. updateFinishButton sets it and
     * decides from it whether the finish button is visible.
     */
    private var batchScanCounterBadge: BadgeDrawable? = null

    /**
     * Runs the delayed posts that clear mPauseDrawing and mBlockTakePicture. continueBatchScan
     * removes every pending post from it at once.
     */
    private val handler = Handler()
    /**
     * Scope for taking pictures, finishing and the permission dialog. onDestroy cancels it, which
     * stops any capture or finish coroutine still running.
     */
    private val scope = MainScope()

    /**
     * Single-thread executor, so analysis frames and the focus listener run one at a time and in
     * order. It is created in onCreate and shut down in onDestroy.
     */
    lateinit var mCameraExecutor: ExecutorService

    /**
     * Drawable set as the background of drawableView. It gets the clear and startAnimating calls
     * and can take a fill color from the configuration.
     */
    var mPathDrawable: CameraPathDrawable? = null
    /**
     * Gate for drawRect. While it is true, analysis frames still reach ImageManager but no drawing
     * or capture decision is made. enableDrawing clears it after ENABLE_DRAWING_DELAY;
     * continueBatchScan, resetCaptureDueToError, onResume and the catch in drawRect also clear it.
     */
    private var mPauseDrawing = false
    /**
     * Starts as true and is cleared only BLOCK_CAPTURE_DELAY ms after releaseBlockTakePicture, or
     * at once by resetCaptureDueToError. It is public, so other code can read it.
     */
    var mBlockTakePicture = true
    /**
     * Set in onPause, so that onResume blocks capture again for BLOCK_CAPTURE_DELAY after the
     * fragment comes back.
     */
    private var mNeedSetBlockTakePicture = false

    /**
     * Last autofocus, auto-exposure and white-balance states, as CameraMetadata integer constants.
     * waitForFocusAndAE polls these values, and they are public so code outside this file can
     * write them.
     */
    var mAFState = 0
    var mAEState = 0
    var mAWBState = 0

    /**
     * Delays in milliseconds: the shutter fade, the pause between drawing passes, and the capture
     * block after the camera starts or the fragment resumes.
     */
    private val SHUTTER_DURATION = 500L
    private val ENABLE_DRAWING_DELAY = 200L
    private val BLOCK_CAPTURE_DELAY = 2500L

    /**
     * Key in the default shared preferences that marks the edge detection dialog as already shown.
     */
    private val Edge_Detection_Hint_Key = "EdgeDetectionExplanationShown"

    /**
     * Sets the Z-axis shared transitions for leaving and returning to this fragment, and creates
     * the executor and drawable. These live for the whole fragment, not just its view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        exitTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)

        mCameraExecutor = Executors.newSingleThreadExecutor()
        mPathDrawable = CameraPathDrawable()
    }

    /**
     * Switches the activity to fullscreen and locks it to portrait before inflating. onDestroyView
     * undoes both. The fixed portrait rotation is what the later width-based 4:3 height math
     * relies on.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        requireActivity().window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        mViewBinding = FragmentScanBinding.inflate(inflater, container, false)
        return mViewBinding!!.root
    }

    /**
     * Wires the view: the polygon drawable, the badge, the button listeners, tap-to-focus, menu
     * and colors. It also starts the camera, either at once or only after the first-run
     * explanation dialog is dismissed.
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewBinding!!.drawableView.background = mPathDrawable

        // The flag is written before the dialog is shown, so the explanation appears once per
        // install even if the dialog is dismissed without pressing the button.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(DalrerexSDK.context)

        if (!sharedPref.getBoolean(Edge_Detection_Hint_Key, false)) {
            val editor = sharedPref.edit()
            editor.putBoolean(Edge_Detection_Hint_Key, true)
            editor.apply()

            showEdgeDetectionExplanation()
        } else {
            // Posting defers startCamera until previewView has been attached and laid out.
            // startCamera reads its display rotation, width and height.
            mViewBinding!!.previewView.post {
                startCamera()
            }
        }

        batchScanCounterBadge = BadgeDrawable.create(requireContext())
        // The badge is anchored to finishButton inside finishButtonLayout. updateFinishButton
        // later hides the whole layout when the count is 0.
        BadgeUtils.attachBadgeDrawable(batchScanCounterBadge!!, mViewBinding!!.finishButton, mViewBinding!!.finishButtonLayout)

        mViewBinding!!.cameraButton.setOnClickListener { takePicture(manualTaken = true) }

        mViewBinding!!.torchButton.setOnClickListener {
            toggleTorch()
        }

        mViewBinding!!.finishButton.setOnClickListener {
            finishScan()
        }

        // The touch listener always returns true, so previewView consumes every touch event. Only
        // ACTION_UP starts focusing.
        mViewBinding!!.previewView.setOnTouchListener { touchedView, event -> manualFocus(touchedView, event) }

        // FIT_START aligns the preview with the top of the view. updateButtonsLayoutHeight relies
        // on this when it treats the space below a 4:3 preview as room for the buttons.
        mViewBinding!!.previewView.scaleType = PreviewView.ScaleType.FIT_START

        loadMenu()

        loadColorsOnDemand()
    }

    /**
     * Clears any leftover capture state so the scan starts fresh. The UI update is posted so it
     * runs after the view is ready.
     */
    override fun onResume() {
        super.onResume()

        // Only after a real pause: capture is blocked again and released BLOCK_CAPTURE_DELAY (2500
        // ms) later. On the first resume, the release comes from startCamera instead.
        if (mNeedSetBlockTakePicture) {
            mBlockTakePicture = true
            releaseBlockTakePicture()
        }

        // Any capture in progress or finish signal from before is dropped. This also undoes the
        // TAKE_PICTURE status that finishScan sets, so analysis frames are processed again after
        // returning from the edit screen.
        ImageManager.captureStatus = CaptureStatus.UNGUELTIG

        ImageManager.clearRaute()

        mPauseDrawing = false

        // The torch is shown as off here, because the UI does not read the camera's torch state at
        // this point. The badge is set from Document.pageCount().
        mViewBinding!!.root.post {
            setTorchButtonColor(false)
            updateFinishButton()
        }
    }

    override fun onPause() {
        super.onPause()

        // Tells the next onResume to apply the capture block again.
        mNeedSetBlockTakePicture = true
    }

    override fun onDestroy() {
        super.onDestroy()

        // The executor and the scope live as long as the fragment, not its view, so they are
        // released here rather than in onDestroyView.
        mCameraExecutor.shutdown()
        scope.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Undoes the fullscreen flag and the portrait lock from onCreateView, so the host activity
        // gets its normal window back.
        requireActivity().window.clearFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // Dropping the binding means any later callback that uses mViewBinding!! throws, and most
        // of them catch and log that.
        mViewBinding = null
    }

    /**
     * Applies the optional color overrides from the scanner configuration. Each attribute is set
     * only when its value is non-null, so the theme colors from the layout stay in place
     * otherwise.
     */
    private fun loadColorsOnDemand() {
        val context = requireContext()
        val colorConfig = ActivityDalrerex.documentScannerConfiguration.colorConfig

        if (colorConfig.colorSecondary != null)
            mViewBinding!!.cameraButton.backgroundTintList = ColorStateList.valueOf(Extensions.getDalrerexColor(context, colorConfig.colorSecondary!!))

        if (colorConfig.colorScanButtonsLayoutBackground != null)
            mViewBinding!!.buttonsLayout.backgroundTintList = ColorStateList.valueOf(Extensions.getDalrerexColor(context, colorConfig.colorScanButtonsLayoutBackground!!))

        if (colorConfig.colorOnSecondary != null)
            mViewBinding!!.cameraButton.imageTintList = ColorStateList.valueOf(Extensions.getDalrerexColor(context, colorConfig.colorOnSecondary!!))

        if (colorConfig.colorScanButtonsForeground != null) {
            mViewBinding!!.finishButton.strokeColor = ColorStateList.valueOf(Extensions.getDalrerexColor(context, colorConfig.colorScanButtonsForeground!!))
            mViewBinding!!.finishButton.setTextColor(Extensions.getDalrerexColor(context, colorConfig.colorScanButtonsForeground!!))
        }

        if (colorConfig.colorScanPolygon != null)
            mPathDrawable!!.setFillColor(Extensions.getDalrerexColor(context, colorConfig.colorScanPolygon!!))
    }

    /**
     * Adds the capture-mode menu only when the configuration allows it. If it does not, the
     * support action bar is hidden entirely.
     */
    private fun loadMenu() {
        if (!ActivityDalrerex.documentScannerConfiguration.allowCaptureModeSetting) {
            (requireActivity() as AppCompatActivity).supportActionBar!!.hide()
            return
        }

        // An empty title leaves only the menu item and the home button in the action bar.
        requireActivity().title = ""
        val menuHost: MenuHost = requireActivity()
        // Because the provider is tied to viewLifecycleOwner at RESUMED, it is added on resume and
        // removed when the view drops below RESUMED. There is no manual cleanup.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.scan_menu, menu)

                val menuItem = menu.findItem(R.id.action_captureMode)
                if (DeviceConfig.bAutomatischAusloesen)
                    menuItem.title = getString(R.string.menu_item_capture_auto)
                else
                    menuItem.title = getString(R.string.menu_item_capture_manual)

                val colorConfig = ActivityDalrerex.documentScannerConfiguration.colorConfig

                // The title is wrapped in a span over its full length, so the configured
                // foreground color overrides the action bar's text color.
                if (colorConfig.colorTopBarForeground != null) {
                    val s = SpannableString(menuItem.title)
                    s.setSpan(ForegroundColorSpan(Extensions.getDalrerexColor(requireContext(), colorConfig.colorTopBarForeground!!)), 0, s.length, 0)
                    menuItem.title = s
                }
            }

            // Returns true for every item, including ones not handled, so the menu event never
            // reaches other handlers.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
                        (requireActivity() as ActivityDalrerex).finish()
                    }

                    R.id.action_captureMode -> {
                        // Toggles between automatic and manual capture in DeviceConfig, then
                        // relabels the item in place. Unlike onCreateMenu, the configured color
                        // span is not reapplied here.
                        DeviceConfig.bAutomatischAusloesen = !DeviceConfig.bAutomatischAusloesen

                        menuItem.title =
                            if (DeviceConfig.bAutomatischAusloesen) getString(R.string.menu_item_capture_auto)
                            else getString(R.string.menu_item_capture_manual)

                        // updateCaptureModeSetting runs on the IO dispatcher in a fresh scope that
                        // is not tied to this fragment, so it finishes even if the fragment goes
                        // away.
                        CoroutineScope(Dispatchers.IO).launch {
                            updateCaptureModeSetting()
                        }
                    }
                }

                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Asks for camera permission if needed; on grant the launcher calls back into this method. It
     * then builds and binds the preview, analysis and capture use cases once the camera provider
     * future completes on the main executor. Any exception inside the listener closes the activity
     * with an error.
     */
    private fun startCamera() {
        if (!allPermissionsGranted()) {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        // Begin Analyse Preview
        val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> =
            ProcessCameraProvider.getInstance(requireActivity())

        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                // With the display rotated by 90 or 270 degrees, the buffers are requested
                // landscape-shaped. For example, ROTATION_90 asks for 640x480 analysis frames and
                // a 1440x1080 preview cap; ROTATION_0 asks for 480x640 and 1080x1440.
                val rotation = mViewBinding!!.previewView.display.rotation
                val swappedImageAnalysis = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270

                val calcClipingSize: Size = if (swappedImageAnalysis)
                    Size(640, 480)
                else
                    Size(480, 640)

                // KEEP_ONLY_LATEST drops frames that arrive while analyzeImage is busy. RGBA_8888
                // output puts all pixels in planes[0], which is the only plane analyzeImage reads.
                mImageAnalyzer =
                    ImageAnalysis.Builder().setTargetResolution(calcClipingSize)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .build()
                mImageAnalyzer!!.setAnalyzer(mCameraExecutor) { image -> analyzeImage(image) }

                // calc best preview size
                val maxPreviewSize = if (swappedImageAnalysis)
                    // The preview is held to 4:3 and capped at 1440 on the long side, whatever the
                    // sensor offers.
                    Size(1440, 1080)
                else
                    Size(1080, 1440)

                val previewBuilder = Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setMaxResolution(maxPreviewSize)

                // Camera2 session state and capture callbacks are attached to the preview's
                // request, and this fragment is handed to them.
                Camera2Interop.Extender(previewBuilder).also {
                    it.setSessionStateCallback(createSessionStateCallback(this@FragmentScan))
                    it.setSessionCaptureCallback(createSessionCaptureCallback(this@FragmentScan))
                }

                val preview:androidx.camera.core.Preview = previewBuilder.build()

                preview.setSurfaceProvider(mViewBinding!!.previewView.surfaceProvider)

                // Takes the first back camera and reads its Camera2 characteristics, to pick a
                // still size from the JPEG sizes it supports.
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // determine the resolution for still images
                val camInfo = cameraSelector.filter(cameraProvider.availableCameraInfos)
                val characteristics = Camera2CameraInfo.extractCameraCharacteristics(camInfo[0])

                // Dividing the sensor orientation in degrees by 90 gives 0 to 3, which matches the
                // Surface.ROTATION_* constants that setTargetRotation expects. For example, a
                // 90-degree sensor yields 1, which is ROTATION_90.
                val cameraSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!! /90

                val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                val imageSizes = streamMap.getOutputSizes(ImageFormat.JPEG)

                // getSize4_3 returns Size(0, 0) when no JPEG size is exactly 4:3. In that case the
                // builder falls back to a 4:3 target aspect ratio instead of a fixed resolution.
                val StillSize: Size = getSize4_3(imageSizes)
                mImageCapture = if (StillSize.width == 0 && StillSize.height == 0) {
                    ImageCapture.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setTargetRotation(cameraSensorOrientation)
                        .build()
                } else {
                    ImageCapture.Builder()
                        .setTargetResolution(StillSize)
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setTargetRotation(cameraSensorOrientation)
                        .build()
                }

                // Unbinding first avoids binding the same use cases twice when startCamera runs
                // again, for example after the permission callback.
                cameraProvider.unbindAll()

                mCamera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, mImageAnalyzer, mImageCapture)

                // Hands three sizes to ImageManager: a fixed 416x312 (or 312x416 for
                // portrait-shaped analysis frames), the resolution the preview actually got, and
                // the on-screen size of previewView. Both fixed sizes are 4:3, and the orientation
                // follows the resolution the analyzer actually received.
                ImageManager.setSizes(if (mImageAnalyzer!!.attachedSurfaceResolution!!.width > mImageAnalyzer!!.attachedSurfaceResolution!!.height) Size(416, 312) else Size(312, 416), Size(preview.attachedSurfaceResolution!!.width, preview.attachedSurfaceResolution!!.height), Size(mViewBinding!!.previewView.width, mViewBinding!!.previewView.height))
                // True when the still resolution CameraX chose is wider than it is tall, so
                // ImageManager can account for the swap.
                ImageManager.swappedDimensions = mImageCapture!!.attachedSurfaceResolution!!.width > mImageCapture!!.attachedSurfaceResolution!!.height

                // The capture block set at construction is lifted 2500 ms after a successful bind.
                releaseBlockTakePicture()
            } catch (e: ExecutionException) {
                closeDueToError(getString(R.string.error_loading_page), "FragmentScan startCamera() ExecutionException: " + e.message)
            } catch (e: InterruptedException) {
                closeDueToError(getString(R.string.error_loading_page), "FragmentScan startCamera() InterruptedException: " + e.message)
            } catch (ex: Exception) {
                closeDueToError(getString(R.string.error_loading_page), "FragmentScan startCamera() Exception: " + ex.message)
            }
        }, ContextCompat.getMainExecutor(requireActivity()))
    }

    /**
     * Shows the error, then cancels and finishes the host activity. It is launched on the main
     * dispatcher because it is also reached from background paths.
     */
    private fun closeDueToError(message: String, debugMessage: String ) {
        MainScope().launch {
            AlertHandler.showError(context, message, debugMessage)
            (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
            (requireActivity() as ActivityDalrerex).finish()
        }
    }

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the fragment is created. Granting restarts startCamera; refusing asks whether to open
     * the app settings.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            mViewBinding!!.previewView.post {
                startCamera()
            }
        } else {
            scope.launch {
                closeDueToNoPermission()
            }
        }
    }

    /**
     * Suspends until the user answers the question dialog. If the answer is yes, it opens this
     * app's system settings page first. In both cases the activity ends with RESULT_CANCELED, so
     * the scan has to be started again after permission is granted.
     */
    suspend fun closeDueToNoPermission() {
        val answer = AlertHandler.showQuestion(requireContext(),getString(R.string.error_cameraPermission))

        if (answer) {
            val intent = Intent()
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", DalrerexSDK.context.packageName, null)
            intent.setData(uri)
            requireContext().startActivity(intent)
            (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
            (requireActivity() as ActivityDalrerex).finish()
        } else {
            (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
            (requireActivity() as ActivityDalrerex).finish()
        }
    }

    /**
     * Runs on mCameraExecutor for each frame. Every path closes the ImageProxy, because CameraX
     * delivers no new frame to the analyzer until the current one is closed.
     */
    private fun analyzeImage(imageProxy: ImageProxy) {
        try {
            // This relies on enum order: TAKE_PICTURE and every status declared after it stop
            // frame processing. finishScan sets TAKE_PICTURE for exactly this reason.
            if (ImageManager.captureStatus.ordinal >= CaptureStatus.TAKE_PICTURE.ordinal) {
                imageProxy.close()
                return
            }

            // Passes the raw RGBA buffer with its width and height. A false result marks the
            // clipping calculation as ABORT; drawRect is still called afterwards.
            val rcCaliping = ImageManager.loadAndCalcClipingColor(imageProxy.planes[0].buffer, imageProxy.width, imageProxy.height, true)
            ImageManager.clipingCalcStatus = if (rcCaliping) ClipingCalcStatus.READY else ClipingCalcStatus.ABORT

            drawRect()
            imageProxy.close()
        } catch (ex: Exception) {
            Logger.error("FragmentScan analyzeImage Exception: " + ex.message)
            imageProxy.close()
        }
    }

    /**
     * Tap-to-focus on previewView. It meters at the lifted finger's position, unless there is no
     * camera yet or a picture has already been taken.
     */
    private fun manualFocus(view: View, event: MotionEvent): Boolean {
        try {
            if (event.action != MotionEvent.ACTION_UP) {
                return true
            }

            if (mCamera == null) {
                return true
            }

            // aktuelle Aufnahme nicht unterbrechen, wenn schon ein Bild gemacht wurde
            if (ImageManager.pictureIsTaken()) {
                return true
            }

            // The preview's metering point factory maps view coordinates to sensor coordinates,
            // taking into account the FIT_START scale type and the rotation.
            val point = mViewBinding!!.previewView.meteringPointFactory.createPoint(event.x, event.y)

            // After 3 seconds the focus and metering region is dropped and the camera returns to
            // its automatic mode.
            val action = FocusMeteringAction.Builder(point).setAutoCancelDuration(3, TimeUnit.SECONDS).build()

            val result = mCamera!!.cameraControl.startFocusAndMetering(action)
            result.addListener({
            }, mCameraExecutor)
        } catch (ex: Exception) {
            Logger.error("FragmentScan manualFocus Exception: " + ex.message)
        }

        return true
    }

    /**
     * Synchronized because both drawRect, on the analysis thread, and the camera button, on the
     * main thread, call it. It only launches capturePicture in scope and returns that Job; the
     * capture itself is not covered by the lock.
     */
    @Synchronized
    private fun takePicture(manualTaken: Boolean): Job {
        return scope.launch {
            capturePicture(manualTaken, this@FragmentScan)
        }
    }

    /**
     * Picks a still size from the JPEG sizes whose width/height ratio is exactly 3:4 or 4:3. The
     * candidates are sorted by pixel count, largest first, and one is chosen by the rules for the
     * fixed value of quality. It returns Size(0, 0) when no size matches.
     */
    private fun getSize4_3(choices: Array<Size>): Size {
        val allMatchingAspect = arrayListOf<Size>()
        for (option in choices) {
            // Exact double comparison works for true 4:3 sizes, because 4000/3000 and 1440/1080
            // divide to the same double as 4.0/3.0. A size like 4032x3024 matches too, while
            // 4000x2992 does not.
            val sizeRatio = option.width.toDouble() / option.height

            if (sizeRatio == 0.75 || sizeRatio == 1.3333333333333333)
                allMatchingAspect.add(option)
        }

        if (allMatchingAspect.size == 0) {
            return Size(0, 0) // use default size
        }

        // Sort the images from highest resolution to lowest
        allMatchingAspect.sortWith { o1, o2 ->
            java.lang.Long.signum(((o2.getWidth() * o2.getHeight()).toLong()
                    - (o1.getWidth() * o1.getHeight()).toLong()))
        }

        // With quality at 427 the second-largest size is preferred, but kept between 3000 and 4000
        // on the long side where the list allows it. For example, [4608x3456, 4000x3000,
        // 3264x2448] gives 3264x2448 (index 1 reaches 4000, so index 2 is taken). [4000x3000,
        // 2048x1536] gives 4000x3000 (index 1 is under 3000, so index 0 is taken).
        var StillSize = Size(0, 0)
        val quality = 427
        when (quality) {
            488 -> {
                StillSize = allMatchingAspect[0]
            }

            427 -> {
                if (allMatchingAspect.size > 1) {
                    StillSize = allMatchingAspect[1]
                    if (max(StillSize.width, StillSize.height) >= 4000) {
                        if (allMatchingAspect.size > 2)
                            StillSize = allMatchingAspect[2]

                        // If stepping down to the third size drops below 3000, the second size is
                        // restored even though it is 4000 or more. For example, [4608x3456,
                        // 4000x3000, 2592x1944] gives 4000x3000.
                        if (max(StillSize.width, StillSize.height) < 3000) {
                            StillSize = allMatchingAspect[1]
                        }
                    } else if (max(StillSize.width, StillSize.height) < 3000) {
                        StillSize = allMatchingAspect[0]
                    }
                } else {
                    StillSize = allMatchingAspect[0]
                }
            }

            367 -> {
                if (allMatchingAspect.size > 2) {
                    StillSize = allMatchingAspect[2]
                    if (max(StillSize.width, StillSize.height) >= 3000 && allMatchingAspect.size > 3)
                        StillSize = allMatchingAspect[3]
                } else if (allMatchingAspect.size > 1)
                    StillSize = allMatchingAspect[1]
                else
                    StillSize = allMatchingAspect[0]
            }

            244 -> {
                if (allMatchingAspect.size > 3) {
                    StillSize = allMatchingAspect[3]

                    if (max(StillSize.width, StillSize.height) >= 2500 && allMatchingAspect.size > 4)
                        StillSize = allMatchingAspect[4]
                } else if (allMatchingAspect.size > 2)
                    StillSize = allMatchingAspect[2]
                else if (allMatchingAspect.size > 1)
                    StillSize = allMatchingAspect[1]
                else
                    StillSize = allMatchingAspect[0]
            }
        }

        return StillSize
    }

    /**
     * Decodes the JPEG bytes in planes[0] into a small, mutable bitmap. A bounds-only pass comes
     * first so that calculateInSampleSize knows the full dimensions, and reuseBitmap may be filled
     * in place.
     */
    private fun Image.toBitmap(reuseBitmap:Bitmap?): Bitmap {
        val buffer = planes[0].buffer
        buffer.rewind()
        // rewind and a capacity-sized array read the whole buffer from the start, no matter what
        // was read from it before.
        val bytes = ByteArray(buffer.capacity())
        buffer.get(bytes)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        options.inSampleSize = calculateInSampleSize(options, 150, 200)
        options.inJustDecodeBounds = false
        options.inMutable = true
        // With inBitmap set, BitmapFactory tries to decode into reuseBitmap; that requires the
        // mutable flag set just above.
        options.inBitmap = reuseBitmap

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,options)
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request,
     * counting height against reqHeight and width against reqWidth. For example, 4000 wide and
     * 3000 tall against 150x200: halves are 2000 and 1500; the factor goes 1, 2, 4, 8, and stops
     * because 1500/8 = 187 < 200. The result is 8, about 500x375. Images already within the
     * request get 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth:Int, reqHeight:Int):Int {
        val (height, width) = options.run {outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Returns a new bitmap rotated by degrees with filtering. For 90 or 270 degrees, the width and
     * height are swapped.
     */
    fun Bitmap.rotate(degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }

    private fun setGalleryThumbnail(imageProxy: ImageProxy) {
    }

    /**
     * The delay runs from the time of the call. A call made just before the handler is cleared by
     * continueBatchScan is dropped with it.
     */
    private fun releaseBlockTakePicture() {
        handler.postDelayed({
            mBlockTakePicture = false
        }, BLOCK_CAPTURE_DELAY)
    }

    /**
     * Synchronized against concurrent calls, and called from analyzeImage on the camera executor.
     * When a frame is accepted, it sets the pause flag, then either starts an automatic capture or
     * marks the clipping as RUNNING and re-arms after ENABLE_DRAWING_DELAY. In the capture case,
     * drawing stays paused until continueBatchScan, resetCaptureDueToError or onResume clears the
     * flag.
     */
    @Synchronized
    private fun drawRect() {
        try {
            if (mPauseDrawing) {
                return
            }

            // aktuelle Aufnahme nicht unterbrechen, wenn schon ein Bild gemacht wurde
            if (ImageManager.pictureIsTaken()) {
                return
            }

            // Set before any slow work so the next frames are skipped, which limits the decision
            // to about one frame every 200 ms.
            mPauseDrawing = true

            requireActivity().runOnUiThread { mPathDrawable!!.startAnimating() }

            // Lets ImageManager update its capture and rectangle status from the latest frame
            // before they are checked below.
            ImageManager.statusAufnahme()

            // A capture starts only if all three conditions hold: the clipping is ready, the
            // status is AUSLOESEN and the rectangle status is PASST.
            if (ImageManager.clipingIsReady() && ImageManager.captureStatus == CaptureStatus.AUSLOESEN && ImageManager.rectangleStatus == RectangleStatus.PASST) {
                takePicture(false)
            } else {
                ImageManager.clipingCalcStatus = ClipingCalcStatus.RUNNING
                enableDrawing()
            }
        } catch (ex: Exception) {
            // Resetting the pause flag on failure keeps later frames from being blocked for good.
            mPauseDrawing = false
        }
    }

    /**
     * Lifts the pause ENABLE_DRAWING_DELAY (200 ms) later through the handler. It is public, so it
     * can also be called from outside this file.
     */
    fun enableDrawing() {
        handler.postDelayed({
            mPauseDrawing = false
        }, ENABLE_DRAWING_DELAY)
    }

    /**
     * Flips the torch based on the camera's reported torch state. It shows a toast on devices
     * without a flash unit, and recolors the button to match what was requested.
     */
    private fun toggleTorch() {
        if (mCamera == null) {
            return
        }

        val cameraInfo = mCamera!!.cameraInfo

        if (!cameraInfo.hasFlashUnit()) {
            Toast.makeText(requireActivity(), getString(R.string.no_flash_available), Toast.LENGTH_SHORT).show()
            return
        }

        val torchState = cameraInfo.torchState

        // Only a reported OFF state turns the torch on. A null or ON state turns it off.
        val enable = torchState.value != null && torchState.value == TorchState.OFF
        mCamera!!.cameraControl.enableTorch(enable)

        setTorchButtonColor(enable)
    }

    /**
     * Builds a selected/unselected color list: selected uses colorSecondary and unselected uses
     * colorScanButtonsForeground. For each, a configured value overrides the theme attribute. The
     * list tints both the text and the top compound drawable.
     */
    private fun setTorchButtonColor(enabled: Boolean) {
        mViewBinding!!.torchButton.isSelected = enabled

        val context = requireContext()
        val colorConfig = ActivityDalrerex.documentScannerConfiguration.colorConfig

        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf(-android.R.attr.state_selected))

        val colors = intArrayOf(if (colorConfig.colorSecondary != null) Extensions.getDalrerexColor(context, colorConfig.colorSecondary!!) else Extensions.getColorResCompat(context, R.attr.dalrerex_colorSecondary),
                                if (colorConfig.colorScanButtonsForeground != null) Extensions.getDalrerexColor(context, colorConfig.colorScanButtonsForeground!!) else Extensions.getColorResCompat(context, R.attr.dalrerex_colorScanButtonsForeground))

        mViewBinding!!.torchButton.setTextColor(ColorStateList(states, colors))
        (mViewBinding!!.torchButton as MaterialButton).compoundDrawables[1].setTintList(ColorStateList(states, colors))
    }

    /**
     * Cancels the current focus toast on the UI thread. If none was ever shown, it does nothing.
     */
    fun hideFocusToast() {
        requireActivity().runOnUiThread {
            try {
                if (focusToast != null)
                    focusToast!!.cancel()
            } catch (ex: Exception) {
                Logger.error("FragmentScan hideFocusToast Exception: " + ex.message)
            }
        }
    }

    /**
     * Replaces any visible focus toast with a new, long, centered one. Its text view has rounded
     * corners and a near-black fill. It runs on the UI thread because the focus wait may call it
     * from any thread.
     */
    private fun showFocusToast() {
        requireActivity().runOnUiThread {
            try {
                if (focusToast != null)
                    focusToast!!.cancel()

                focusToast = Toast(requireActivity())
                focusToast!!.setDuration(Toast.LENGTH_LONG)
                focusToast!!.setGravity(Gravity.CENTER, 0, 0)

                val focusToastTextView = layoutInflater.inflate(R.layout.simple_text_toast, null) as TextView
                focusToastTextView.text = getString(R.string.hold_still)

                // Corners are rounded to 32 dp, as converted by Helper.dpToPx.
                val model = ShapeAppearanceModel().toBuilder().setAllCorners(CornerFamily.ROUNDED, Helper.dpToPx(32)).build()

                val shapeDrawable = MaterialShapeDrawable(model)
                shapeDrawable.fillColor = ColorStateList.valueOf(Color.rgb(18, 18, 18))

                ViewCompat.setBackground(focusToastTextView, shapeDrawable)

                focusToast!!.setView(focusToastTextView)

                focusToast!!.show()
            } catch (ex: Exception) {
                Logger.error("FragmentScan showFocusToast Exception: " + ex.message)
            }
        }
    }

    /**
     * Polls the camera states every 50 ms, in order: autofocus active scan, passive scan,
     * auto-exposure search, white-balance search. The hint toast is shown once, on the first wait.
     * This function does not hide the toast.
     */
    suspend fun waitForFocusAndAE() {
        var bShowFocusToast = false
        // All four loops share one budget. Because of the pre-decrement there are at most 59 waits
        // of 50 ms, about 2.95 s, before giving up.
        var timeoutCount = 60 // 3 seconds
        try {
            while (mAFState == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN && --timeoutCount > 0) {
                if (!bShowFocusToast) {
                    bShowFocusToast = true
                    showFocusToast()
                }
                delay(50)
            }

            while (mAFState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN && --timeoutCount > 0) {
                if (!bShowFocusToast) {
                    bShowFocusToast = true
                    showFocusToast()
                }
                delay(50)
            }

            while (mAEState == CameraMetadata.CONTROL_AE_STATE_SEARCHING && --timeoutCount > 0) {
                if (!bShowFocusToast) {
                    bShowFocusToast = true
                    showFocusToast()
                }
                delay(50)
            }

            while (mAWBState == CameraMetadata.CONTROL_AWB_STATE_SEARCHING && --timeoutCount > 0) {
                if (!bShowFocusToast) {
                    bShowFocusToast = true
                    showFocusToast()
                }
                delay(50)
            }
        } catch (ex: Exception) {
            Logger.error("FragmentScan waitForFocusAndAE() Exception: " + ex.message)
        }
    }

    /**
     * Re-arms scanning after a batch page: drawing and status are reset, every pending handler
     * post is dropped, and capture is blocked again for BLOCK_CAPTURE_DELAY.
     */
    fun continueBatchScan() {
        mPauseDrawing = false
        ImageManager.captureStatus = CaptureStatus.UNGUELTIG

        // Passing null removes every pending callback, including a pending enableDrawing or block
        // release, so only the release scheduled next remains.
        handler.removeCallbacksAndMessages(null)

        releaseBlockTakePicture()
    }

    /**
     * Flashes shutterView by fading it from its current alpha to 0 over SHUTTER_DURATION. The end
     * action hides it and restores an alpha of 1, so the next flash starts from fully opaque.
     */
    fun shutter() {
        try {
            mViewBinding!!.shutterView.visibility = View.VISIBLE
            mViewBinding!!.shutterView.animate().alpha(0f).setDuration(SHUTTER_DURATION).withEndAction {
                try {
                    mViewBinding!!.shutterView.visibility = View.INVISIBLE
                    mViewBinding!!.shutterView.alpha = 1f
                } catch (ex: Exception) {
                    Logger.error("FragmentScan shutter() endAction Exception: " + ex.message)
                }
            }
        } catch (ex: Exception) {
            Logger.error("FragmentScan shutter() Exception: " + ex.message)
        }
    }

    /**
     * Runs in scope and returns a Deferred. Frame processing is stopped, a progress dialog stays
     * up until WorkerBatch finishes, errors are reported with a count, and then this fragment is
     * replaced by the edit screen.
     */
    private fun finishScan() = scope.async {
        try {
            // TAKE_PICTURE makes analyzeImage close every following frame at once. onResume sets
            // the status back when the user returns to this screen.
            ImageManager.captureStatus = CaptureStatus.TAKE_PICTURE // Signal an Thread stop

            // clear the drawable
            mPathDrawable!!.clear()

            val pd = ProgressDialog(requireActivity(), getString(R.string.processing_pages))
            pd.show(requireActivity())

            WorkerBatch.waitTillFinishedAsync().await()

            pd.hide(requireActivity())

            // The plural string gets errorCount both to choose its form and as its format
            // argument. The count is reset afterwards, so the same errors are not reported a
            // second time.
            if (WorkerBatch.hasError()) {
                AlertHandler.showError(
                    context, context?.resources?.getQuantityString(
                        R.plurals.error_batchscan_with_count,
                        WorkerBatch.errorCount,
                        WorkerBatch.errorCount
                    ), "FragmentScan finishScan() WorkerBatch had " + WorkerBatch.errorCount + " errors"
                )
            }

            WorkerBatch.resetErrorCount()

            // The replacement goes on the back stack, so going back returns to this fragment and
            // runs onResume again.
            parentFragmentManager.beginTransaction().apply {
                setReorderingAllowed(true)
                replace<FragmentEditImage>(R.id.fragment_container_view)
                addToBackStack(null)
                commit()
            }
        } catch (ex: Exception) {
            AlertHandler.showError(context, context?.resources?.getString(R.string.error_loading_page),"FragmentScan finishScan Exception: " + ex.message)
        }
    }

    /**
     * Lifts the capture block at once, without the usual delay, and restarts the polygon animation
     * on the main dispatcher. This lets scanning resume right after a failed capture.
     */
    fun resetCaptureDueToError() {
        mBlockTakePicture = false
        mPauseDrawing = false
        ImageManager.captureStatus = CaptureStatus.UNGUELTIG

        MainScope().launch  {
            mPathDrawable!!.clear()
            mPathDrawable!!.startAnimating()
        }
    }

    fun updateFinishButton(addOne:Boolean = false) {
        // With addOne, the badge goes up by one without asking Document; otherwise it is set from
        // Document.pageCount(). For example, 3 stored pages show 3, and after a capture with
        // addOne they show 4.
        batchScanCounterBadge!!.number = if (addOne) batchScanCounterBadge!!.number  + 1 else Document.pageCount()

        // INVISIBLE rather than GONE, so the button layout keeps its space when there are no
        // pages.
        mViewBinding!!.finishButtonLayout.visibility =
            if (batchScanCounterBadge!!.number > 0) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Shows the one-time onboarding dialog with the configured image. The camera is started only
     * from its dismiss listener, so a first run neither requests permission nor opens the camera
     * before the dialog is closed.
     */
    private fun showEdgeDetectionExplanation() {
        try {
            val alertBuilder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
            val layout = layoutInflater.inflate(R.layout.edge_detection_dialog, null)

            val imageView = layout.findViewById<ImageView>(R.id.imageView)
            imageView.setImageResource(ActivityDalrerex.documentScannerConfiguration.onboardingImageSource)

            alertBuilder.setView(layout)
            alertBuilder.setPositiveButton(getString(R.string.allright)) { _, _ ->  }
            val dialog = alertBuilder.create()

            // Dismissing covers both the button and a tap outside the dialog, so the camera starts
            // either way.
            dialog.setOnDismissListener {
                mViewBinding!!.previewView.post {
                    startCamera()
                }
            }

            dialog.show()
        } catch (ex: Exception) {
            Logger.error("FragmentScan showEdgeDetectionExplanation() Exception: " + ex.message)
        }
    }

    /**
     * Sizes the bottom button bar to fill the space below a 4:3 portrait preview, after the next
     * layout pass. For example, a 1080-wide preview takes 1440 height; with a 2200 root, the bar
     * gets 760. No change is made when the leftover space is not larger than Helper.pxToDp(56.0).
     */
    fun updateButtonsLayoutHeight()  {
        try {
            mViewBinding!!.root.post {
                try {
                    val heightPreviewView = (mViewBinding!!.previewView.width * 4 / 3.0).toInt()

                    val heightBottom = mViewBinding!!.root.height - heightPreviewView
                    if (heightBottom > Helper.pxToDp(56.0)) {
                        // sets the correct transition
                        mViewBinding!!.buttonsLayout.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

                        mViewBinding!!.buttonsLayout.layoutParams.height = heightBottom
                        mViewBinding!!.buttonsLayout.requestLayout()
                    }
                } catch (ex: Exception) {
                    Logger.error("FragmentScan updateButtonsLayoutHeight() inner post Exception: " + ex.message)
                }
            }
        } catch (ex: Exception) {
            Logger.error("FragmentScan updateButtonsLayoutHeight() Exception: " + ex.message)
        }
    }

    /**
     * Checks only the CAMERA permission, against the SDK's application context.
     */
    private fun allPermissionsGranted(): Boolean {
        return ContextCompat.checkSelfPermission(DalrerexSDK.context, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED
    }
}
