/*
 * Runs a back-camera document scanner: CameraX binds a preview, an RGBA analysis stream and a
 * high-quality still capture, and each analysis frame goes to ImageManager, which decides when the
 * edge overlay is drawn and when a capture fires on its own. Control runs from analyzeImage to
 * drawRect to takePicture, and each still goes into WorkerBatch. finishScan waits for WorkerBatch
 * before opening EditImageActivity. mBlockTakePicture, mPauseDrawing and
 * ImageManager.captureStatus together gate capturing, and the AF/AE/AWB fields are written by the
 * preview capture callback and polled before each shot. The camera starts only after the CAMERA
 * permission is granted and, on first launch, after the explanation dialog is dismissed.
 */
package de.dalrerex.sdk.ui

import android.Manifest
import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCapture.OnImageCapturedCallback
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.databinding.ActivityScanBinding

import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ActivityScan : AppCompatActivity() {

    /**
     * Set in onCreate; every later access unwraps it with !!.
     */
    private var mViewBinding: ActivityScanBinding? = null

    private var mImageCapture: ImageCapture? = null
    private var mImageAnalyzer: ImageAnalysis? = null
    /**
     * Stays null until bindToLifecycle succeeds, and manualFocus and toggleTorch return early
     * while it is null.
     */
    private var mCamera: Camera? = null
    /**
     * Holds at most one toast: showFocusToast cancels the previous one before replacing it.
     */
    private var focusToast: Toast? = null
    /**
     * Created lazily on the first updateFinishButton call and attached to the finish button once.
     */
    private var batchScanCounterBadge: BadgeDrawable? = null
    /**
     * Created while the activity is constructed on the main thread, so the delayed flag resets
     * posted here run on the main thread. continueBatchScan removes all of its pending callbacks
     * at once.
     */
    private val handler = Handler()
    /**
     * Coroutines launched here run on the main thread and are cancelled in onDestroy.
     */
    private val scope = MainScope()

    /**
     * Single thread that runs the image analyzer, the still-capture callbacks and the focus
     * listener; it is shut down in onDestroy.
     */
    private lateinit var mCameraExecutor: ExecutorService
    private var mPathDrawable: CameraPathDrawable? = null
    /**
     * True while a drawRect pass is running. drawRect returns at once for frames that arrive
     * meanwhile. It is cleared by enableDrawing after ENABLE_DRAWING_DELAY, by continueBatchScan,
     * by resetCaptureDueToError, or by an exception inside drawRect.
     */
    private var mPauseDrawing = false
    /**
     * Starts true, so no automatic capture can fire until releaseBlockTakePicture clears it 2500
     * ms after the camera is bound. A manual button press clears it directly.
     */
    private var mBlockTakePicture = true
    /**
     * Set in onPause and never cleared, so every later onResume puts the 2.5 s capture block back
     * in place.
     */
    private var mNeedSetBlockTakePicture = false
    /**
     * Latest AF, AE and AWB states, copied from each completed preview capture result and polled
     * by waitForFocusAndAE. They are 0 until the first result arrives.
     */
    private var mAFState = 0
    private var mAEState = 0
    private var mAWBState = 0

    /**
     * Durations in milliseconds: the shutter fade, the pause between overlay drawing passes, and
     * the delay before automatic capture is allowed again.
     */
    private val SHUTTER_DURATION = 300L
    private val ENABLE_DRAWING_DELAY = 200L
    private val BLOCK_CAPTURE_DELAY = 2500L
    private val REQUEST_CODE_PERMISSIONS = 1

    /**
     * Preference key; once it is true, the edge-detection dialog is skipped and the camera starts
     * right away.
     */
    private val Edge_Detection_Hint_Key = "EdgeDetectionExplanationShown"

    /** --------------------------------- System Callbacks start ---------------------------------  */

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before the binding is inflated so that the views pick it up.
        setTheme(R.style.DalrerexSDK_Theme_Default)
        supportActionBar!!.hide()

        // Keep Portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        mViewBinding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(mViewBinding!!.root)

        // The executor is created before startCamera, because the analyzer attached there runs on
        // it.
        mCameraExecutor = Executors.newSingleThreadExecutor()
        mPathDrawable = CameraPathDrawable()
        // drawRect animates this drawable, and it is cleared after each capture and when scanning
        // finishes.
        mViewBinding!!.drawableView.setBackground(mPathDrawable)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val shown = sharedPref.getBoolean(Edge_Detection_Hint_Key, false)

        // The flag is written before the dialog is shown, so the dialog appears only once even if
        // the activity is left without dismissing it. The camera then starts from the dialog's
        // dismiss listener instead of here.
        if (!shown) {
            // display information about edge detection once

            val editor = sharedPref.edit()
            editor.putBoolean(Edge_Detection_Hint_Key, true)
            editor.apply()

            showEdgeDetectionExplanation()
        } else {
            startCamera()
        }

        mViewBinding!!.cameraButton.setOnClickListener {
            // true marks a manual capture, which overrides the block that holds back automatic
            // captures.
            takePicture(true)
        }

        mViewBinding!!.torchButton.setOnClickListener {
            toggleTorch()
        }

        mViewBinding!!.finishButton.setOnClickListener {
            finishScan()
        }

        // manualFocus always returns true, so the preview consumes every touch event.
        mViewBinding!!.previewView.setOnTouchListener { v: View, e: MotionEvent ->
            manualFocus(
                v,
                e
            )
        }
        // FIT_START pins the 4:3 preview to the top of the view, which leaves the space below for
        // the buttons that updateButtonsLayoutHeight sizes.
        mViewBinding!!.previewView.setScaleType(PreviewView.ScaleType.FIT_START)
    }


    override fun onPause() {
        super.onPause()

        // onResume reads this to block automatic capture for another BLOCK_CAPTURE_DELAY after
        // returning.
        mNeedSetBlockTakePicture = true
    }

    override fun onResume() {
        super.onResume()

        // On the first resume after onCreate the flag is still false; in that case startCamera
        // schedules the release after binding.
        if (mNeedSetBlockTakePicture) {
            mBlockTakePicture = true
            releaseBlockTakePicture()
        }

        // Resetting to UNGUELTIG lets analyzeImage accept frames again. This also undoes the
        // TAKE_PICTURE status that finishScan set before opening EditImageActivity.
        ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG
        ImageManager.clearRaute()
        mPauseDrawing = false

        // Posted to the root view so it runs after the current layout pass. The torch button goes
        // back to its off colour and the badge is refreshed from Document.pageCount().
        mViewBinding!!.root.post {
            setTorchButtonColor(false)
            updateFinishButton()
        }

        // Set Preference Fullscreen Daten für Camerapreview
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analyzer and capture thread and cancels any pending takePicture or finishScan
        // coroutine.
        mCameraExecutor.shutdown()
        scope.cancel()
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant starts the camera, which rechecks the permission; a denial closes the scanner.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                finish()
            }
        }
    }
    /** --------------------------------- System Callbacks end ---------------------------------  */


    /** ------ private methods - CameraX Init and Callback start ------  */
    private fun startCamera() {
        // Without the permission, the method requests it and returns. onRequestPermissionsResult
        // then calls startCamera again.
        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CODE_PERMISSIONS
            )
            return
        }
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the views and display can be read inside it.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                // PreviewView wechselt auf Portrait (Prio 4:3)
                var switchImageAnalysis = false
                val rotation = mViewBinding!!.previewView.display.rotation // 0, 1, 2, 3
                // A display rotation of 90 or 270 degrees means landscape, so the analysis and
                // preview target sizes below are chosen with width greater than height.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    switchImageAnalysis = true
                }

                // - ImageAnalysis -
                val calcClipingSize: Size
                if (switchImageAnalysis) {
                    // Landscape (Prio 4:3)
                    calcClipingSize = Size(640, 480)
                } else {
                    // Portrait (Prio 3:4)
                    calcClipingSize = Size(480, 640)
                }

                // KEEP_ONLY_LATEST drops frames while the analyzer is still busy. RGBA_8888
                // delivers the pixels in a single plane, which analyzeImage reads as planes[0].
                mImageAnalyzer = ImageAnalysis.Builder()
                    .setTargetResolution(calcClipingSize)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                mImageAnalyzer!!.setAnalyzer(
                    mCameraExecutor
                ) { imageProxy: ImageProxy -> this.analyzeImage(imageProxy) }

                // - Preview -
                val maxSize: Size
                if (switchImageAnalysis) {
                    // Landscape (Prio 4:3)
                    maxSize = Size(1440, 1080)
                } else {
                    // Portrait (Prio 3:4)
                    maxSize = Size(1080, 1440)
                }

                val previewBuilder = Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setMaxResolution(maxSize)
                // The Camera2 interop callback fires for every completed preview frame. If any of
                // the three state keys is missing, the !! throws, the exception is swallowed, and
                // the earlier values stay in place.
                val ext = Camera2Interop.Extender(previewBuilder)
                ext.setSessionCaptureCallback(object : CaptureCallback() {
                    override fun onCaptureCompleted(
                        session: CameraCaptureSession, request: CaptureRequest,
                        result: TotalCaptureResult
                    ) {
                        super.onCaptureCompleted(session, request, result)
                        try {
                            mAFState = result[CaptureResult.CONTROL_AF_STATE]!!
                            mAEState = result[CaptureResult.CONTROL_AE_STATE]!!
                            mAWBState = result[CaptureResult.CONTROL_AWB_STATE]!!
                        } catch (expected: Exception) {
                        }
                    }
                })

                val preview = previewBuilder.build()
                preview.setSurfaceProvider(mViewBinding!!.previewView.surfaceProvider)


                // - ImageCapture -
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Sensor Orientation
                val camInfo: MutableList<CameraInfo> =
                    cameraSelector.filter(cameraProvider.availableCameraInfos)
                // camInfo[0] is the first back camera. Dividing the sensor angle by 90 gives 0 to
                // 3, the same values as Surface.ROTATION_0 to ROTATION_270; for example, 90
                // degrees becomes 1 (ROTATION_90), which is then used as the capture target
                // rotation.
                val characteristics = Camera2CameraInfo.extractCameraCharacteristics(camInfo[0])
                val cameraSensorOrientation =
                    characteristics[CameraCharacteristics.SENSOR_ORIENTATION]!! / 90

                val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
                val sizes = map!!.getOutputSizes(ImageFormat.JPEG)
                val size = getSize4_3(sizes)

                // getSize4_3 returns (0, 0) when no exact 4:3 JPEG size exists, and the capture
                // then falls back to asking CameraX for a 4:3 aspect ratio.
                if (size.width == 0 && size.height == 0) {
                    // ISO 4:3
                    ImageCapture.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setTargetRotation(cameraSensorOrientation)
                        .build()
                        .also { mImageCapture = it }
                } else {
                    ImageCapture.Builder()
                        .setTargetResolution(size) // High targetResolution
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setTargetRotation(cameraSensorOrientation)
                        .build()
                        .also { mImageCapture = it }
                }


                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                mCamera = cameraProvider.bindToLifecycle(
                    this, cameraSelector,
                    preview, mImageAnalyzer, mImageCapture
                )

                // The clipping size follows the orientation of the resolution the analysis stream
                // actually got: 312x416 when portrait, swapped to 416x312 when landscape.
                var clipingMaxSize = Size(312, 416) // [x,y] Portrait (Prio 3:4)
                if (mImageAnalyzer!!.attachedSurfaceResolution!!.width >
                    mImageAnalyzer!!.attachedSurfaceResolution!!.height
                ) {
                    // Landscape (Prio 4:3)
                    clipingMaxSize = Size(416, 312)
                }

                // ImageManager receives the clipping limit, the preview stream resolution and the
                // on-screen view size together.
                ImageManager.setSizes(
                    clipingMaxSize,
                    Size(
                        preview.attachedSurfaceResolution!!.width,
                        preview.attachedSurfaceResolution!!.height
                    ),
                    Size(
                        mViewBinding!!.previewView.width,
                        mViewBinding!!.previewView.height
                    )
                )

                // Landscape (Prio 4:3)
                ImageManager.setSwappedDimensions(
                    mImageCapture!!.attachedSurfaceResolution!!.width >
                            mImageCapture!!.attachedSurfaceResolution!!.height
                )
                updateButtonsLayoutHeight()

                // Automatic capture becomes possible 2500 ms after a successful bind.
                releaseBlockTakePicture()
            } catch (ignored: ExecutionException) {
            } catch (ignored: InterruptedException) {
            } catch (exc: Exception) {
                // ExecutionException and InterruptedException are dropped silently; any other
                // binding failure is logged and leaves the camera unbound.
                Log.e("DalrerexSDK", "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Runs on mCameraExecutor for each analysis frame. Every path closes the ImageProxy, which
     * CameraX needs before it delivers the next frame.
     */
    private fun analyzeImage(imageProxy: ImageProxy) {
        try {
            // While a still is being taken, or after finishScan has started, frames are closed
            // unanalysed.
            if (ImageManager.captureStatus.ordinal >= ImageManager.CaptureStatus.TAKE_PICTURE.ordinal) {
                imageProxy.close()
                return
            }

            val rc =
                ImageManager.loadAndCalcClipingColor(
                    imageProxy.planes[0].buffer, imageProxy.width, imageProxy.height, true
                )

            // A successful calculation marks the clipping READY and a failed one ABORT; drawRect
            // then reads that status.
            ImageManager.setClipingCalcStatus(
                if (rc) ImageManager.ClipingCalcStatus.READY
                else ImageManager.ClipingCalcStatus.ABORT
            )
            drawRect()
            imageProxy.close()
        } catch (e: Exception) {
            Log.e("DalrerexSDK", "CameraActivity analyzeImage", e)
            imageProxy.close()
        }
    }

    private fun manualFocus(view: View, event: MotionEvent): Boolean {
        try {
            // Only the finger lift triggers focusing; down and move events are consumed without
            // action.
            if (event.action != MotionEvent.ACTION_UP) {
                return true
            }

            if (mCamera == null) {
                return true
            }

            if (ImageManager.pictureIsTaken()) {
                return true
            }

            // The factory maps view touch coordinates to a sensor metering point. The focus and
            // metering region is cancelled again after 3 seconds.
            val factory = mViewBinding!!.previewView.meteringPointFactory
            val point = factory.createPoint(event.x, event.y)
            val action = FocusMeteringAction.Builder(point)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build()
            val future = mCamera!!.cameraControl.startFocusAndMetering(action)
            future.addListener({ }, mCameraExecutor)
        } catch (e: Exception) {
            Log.e("DalrerexSDK", "manualFocus Exception", e)
        }
        return true
    }

    @Synchronized
    private fun takePicture(manualTaken: Boolean): Job {
        // @Synchronized only guards the launch. The body runs on the main thread through
        // MainScope, whether the call comes from the button or from drawRect on the camera thread.
        return scope.launch {
            ImageManager.cancelCalcCliping()

            if (manualTaken) {
                // A manual press clears the block, so it captures even during the 2.5 s wait that
                // holds back automatic shots.
                mBlockTakePicture = false
            }
            // A blocked automatic attempt captures nothing; it just lets drawRect resume after
            // ENABLE_DRAWING_DELAY, because drawRect left mPauseDrawing set.
            if (mBlockTakePicture) {
                enableDrawing()
                return@launch
            }

            // Set again before capturing, so that no second automatic capture starts until
            // continueBatchScan schedules the release or a capture error resets it.
            mBlockTakePicture = true

            // This stops a second capture when the camera is not bound yet or a capture or
            // finishScan is already under way.
            if (mImageCapture == null || ImageManager.captureStatus.ordinal >= ImageManager.CaptureStatus.TAKE_PICTURE.ordinal) {
                return@launch
            }

            // From here analyzeImage drops every frame until continueBatchScan (or a capture error)
            // resets the status to UNGUELTIG.
            ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE

            // WorkerBatch is reset and given the preview's Raute data before the still arrives.
            WorkerBatch.init()
            WorkerBatch.addNewRauteArrayElement(ImageManager.previewRautenBatchScan)

            // wait for focus
            withContext(Dispatchers.Default) { waitForFocusAndAE() }
            // The still is delivered in memory to the callback on mCameraExecutor.
            mImageCapture!!.takePicture(
                mCameraExecutor,
                object : OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        super.onCaptureSuccess(image)
                        try {

                            // UI work goes to the main thread. The badge shows the page count plus
                            // one for the still just taken.
                            runOnUiThread {
                                updateFinishButton(true)

                                hideFocusToast()
                                shutter()
                                mPathDrawable!!.clear()
                            }

                            ImageManager.setStillSize(image.width, image.height)
                            // The still image is handed to WorkerBatch together with its height
                            // and width, in that order.
                            WorkerBatch.addNewElement(
                                BatchElement(
                                    image,
                                    image.height,
                                    image.width
                                )
                            )
                            // This reopens analysis and schedules the next release of the
                            // automatic-capture block.
                            continueBatchScan()

                        } catch (e: Exception) {
                            Log.e("DalrerexSDK", "ImageCapture Exception", e)
                        }
                    }

                    override fun onError(error: ImageCaptureException) {
                        Log.e("DalrerexSDK", "ImageCapture Error: ", error)
                        // On a failed capture, scanning is reopened right away on the main thread
                        // without the 2.5 s wait.
                        runOnUiThread { resetCaptureDueToError() }
                    }
                }
            )
        }
    }

    /**
     * Returns an exact 4:3 or 3:4 JPEG size chosen by picsize_mode, or (0, 0) when none exists.
     */
    private fun getSize4_3(choices: Array<Size>): Size {
        var size = Size(0, 0)

        // Size must be 4:3 or 3:4
        val choiceListSameRatio: MutableList<Size> = ArrayList()
        for (choice in choices) {
            val ratio = choice.width.toDouble() / choice.height
            // Exact 4:3 sizes such as 4032x3024 divide to the same double as 4.0/3, so only exact
            // 4:3 or 3:4 sizes pass this filter.
            if (ratio == 1.3333333333333333 || ratio == 0.75) {
                choiceListSameRatio.add(choice)
            }
        }

        // FHD 16:9 2073600
        // 3.1MP 4:3 2764800
        // 8.1MP 4:3 3264 * 2448 = 7990272

        val picsize_mode = 427

        // With no 4:3 size, the caller receives (0, 0) and falls back to an aspect-ratio request.
        if (choiceListSameRatio.size == 0) return size

        // largest size first
        Collections.sort(choiceListSameRatio) { c1, c2 -> (c2.width * c2.height).compareTo(c1.width * c1.height) }

        // picsize_mode is 427, so the 427 branch is the one taken.
        when (picsize_mode) {
            // Picks the largest size.
            488 ->
                size = choiceListSameRatio[0]

            // Picks the fourth-largest size, or the fifth if the fourth's long side is 2500 px or
            // more; shorter lists fall back to the smallest index that exists.
            244 ->
                if (choiceListSameRatio.size > 3) {
                    size = choiceListSameRatio[3]
                    // if size(4.) is >= 2500px use size(5.)
                    if (Math.max(size.width, size.height) >= 2500) {
                        if (choiceListSameRatio.size > 4) {
                            size = choiceListSameRatio[4]
                        }
                    }
                } else if (choiceListSameRatio.size > 2) {
                    size = choiceListSameRatio[2]
                } else if (choiceListSameRatio.size > 1) {
                    size = choiceListSameRatio[1]
                } else {
                    size = choiceListSameRatio[0]
                }

            // Picks the third-largest size, or the fourth if the third's long side is 3000 px or
            // more; shorter lists fall back to index 1 or 0.
            367 ->
                if (choiceListSameRatio.size > 2) {
                    size = choiceListSameRatio[2]
                    // if size(3.) is >= 3000px use size(4.)
                    if (Math.max(size.width, size.height) >= 3000) {
                        if (choiceListSameRatio.size > 3) {
                            size = choiceListSameRatio[3]
                        }
                    }
                } else if (choiceListSameRatio.size > 1) {
                    size = choiceListSameRatio[1]
                } else {
                    size = choiceListSameRatio[0]
                }

            // Picks the second-largest size and keeps its long side within 3000 to under 4000 px
            // where the list allows. Examples: [4000x3000, 3264x2448] keeps 3264x2448. [4608x3456,
            // 4000x3000, 3264x2448] steps from 4000x3000 to 3264x2448. [4000x3000, 2592x1944] goes
            // back to 4000x3000, because 2592 is under 3000.
            427 ->
                if (choiceListSameRatio.size > 1) {
                    size = choiceListSameRatio[1]

                    // if size(2.) is >= 4000px use size(3.)
                    if (Math.max(size.width, size.height) >= 4000) {
                        if (choiceListSameRatio.size > 2) {
                            size = choiceListSameRatio[2]
                        }
                        // if size(3.) is < 3000px fall back to size(2.)
                        if (Math.max(size.width, size.height) < 3000) {
                            size = choiceListSameRatio[1]
                        }
                    } else if (Math.max(size.width, size.height) < 3000) {
                        size = choiceListSameRatio[0]
                    }
                } else {
                    size = choiceListSameRatio[0]
                }

            else -> {
            }
        }

        return size
    }

    private fun releaseBlockTakePicture() {
        // Each call posts another reset; continueBatchScan clears earlier posts before making its
        // own.
        handler.postDelayed(Runnable { mBlockTakePicture = false }, BLOCK_CAPTURE_DELAY)
    }

    @Synchronized
    private fun drawRect() {
        try {
            if (mPauseDrawing) {
                return
            }

            if (ImageManager.pictureIsTaken()) {
                return
            }
            // Set before any work so that the frames that follow skip drawing until this pass is
            // released.
            mPauseDrawing = true

            runOnUiThread { mPathDrawable!!.startAnimating() }

            ImageManager.statusAufnahme()
            // Automatic capture needs all three: clipping ready, capture status AUSLOESEN and
            // rectangle status PASST. takePicture(false) still respects mBlockTakePicture.
            if (ImageManager.clipingIsReady() &&
                ImageManager.captureStatus == ImageManager.CaptureStatus.AUSLOESEN &&
                ImageManager.rectangleStatus == ImageManager.RectangleStatus.PASST
            ) {
                takePicture(false)
                return
            }

            // Marks the clipping as RUNNING before drawing is released again for the next frame.
            ImageManager.setClipingCalcStatus(ImageManager.ClipingCalcStatus.RUNNING)

            enableDrawing()
        } catch (e: Exception) {
            // If the pass fails, drawing is released at once instead of after the delay.
            mPauseDrawing = false
        }
    }

    private fun enableDrawing() {
        // Limits overlay passes to roughly one per 200 ms plus the time until the next frame
        // arrives.
        handler.postDelayed({
            mPauseDrawing = false // Release for next run
        }, ENABLE_DRAWING_DELAY)
    }

    private fun allPermissionsGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            baseContext,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }
    /** ------ private methods - CameraX Init and Callback end ------  */

    /** ----- private(+UI) methods start -----  */
    private fun toggleTorch() {
        if (mCamera == null) {
            return
        }
        val camInfo = mCamera!!.cameraInfo
        // Without a flash unit, the user gets a toast and the torch state stays unchanged.
        if (!camInfo.hasFlashUnit()) {
            Toast.makeText(this, getString(R.string.no_flash_available), Toast.LENGTH_SHORT).show()
            return
        }
        val torchState = camInfo.torchState
        // The torch is switched on only when it currently reports OFF; otherwise, including when
        // no state is available yet, it is switched off.
        val canEnable = torchState.value == TorchState.OFF

        mCamera!!.cameraControl.enableTorch(canEnable)

        // The button colour follows the requested state right away, without waiting for the camera
        // to confirm it.
        setTorchButtonColor(canEnable)
    }

    private fun setTorchButtonColor(enabled: Boolean) {
        var color = Color.WHITE
        if (enabled) color = ContextCompat.getColor(this, R.color.dalrerex_colorSecondary)

        // compoundDrawableTintList exists only from API 23, so older devices tint the top compound
        // drawable (index 1) directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            DrawableCompat.setTint(mViewBinding!!.torchButton.compoundDrawables[1], color)
        } else {
            mViewBinding!!.torchButton.compoundDrawableTintList = ColorStateList.valueOf(color)
        }

        mViewBinding!!.torchButton.setTextColor(color)
    }

    private fun hideFocusToast() {
        // Posted to the UI thread because callers include the capture callback on the camera
        // thread.
        runOnUiThread {
            try {
                if (null != focusToast) {
                    focusToast!!.cancel()
                }
            } catch (e: Exception) {
                Log.e("DalrerexSDK", "CameraActivity hideFocusToast", e)
            }
        }
    }

    private fun showFocusToast() {
        // Called from waitForFocusAndAE on a background dispatcher, so the toast is built and
        // shown on the UI thread.
        runOnUiThread {
            try {
                if (null != focusToast) {
                    focusToast!!.cancel()
                }

                focusToast = Toast(this)
                focusToast!!.setDuration(Toast.LENGTH_LONG)
                focusToast!!.setGravity(Gravity.CENTER, 0, 0)

                // Inflate Layout
                val focusToastTextView = layoutInflater
                    .inflate(R.layout.simple_text_toast, null) as TextView
                focusToastTextView.setText(getString(R.string.hold_still))

                // Dark background with 32 dp rounded corners, applied to the inflated text view.
                val builder = ShapeAppearanceModel().toBuilder()
                val shapeAppearanceModel = builder
                    .setAllCorners(CornerFamily.ROUNDED, Helper.dpToPx(32).toFloat())
                    .build()
                val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)
                shapeDrawable.setFillColor(ColorStateList.valueOf(Color.rgb(18, 18, 18)))
                ViewCompat.setBackground(focusToastTextView, shapeDrawable)

                focusToast!!.setView(focusToastTextView)

                // The toast is not shown once the activity is finishing or destroyed.
                if (!isFinishing && !isDestroyed) {
                    focusToast!!.show()
                }
            } catch (e: Exception) {
                Log.e("DalrerexSDK", "CameraActivity showFocusToast", e)
            }
        }
    }

    /**
     * Waits in 50 ms steps while autofocus is actively scanning, then passively scanning, then
     * while AE searches, then while AWB searches, in that order. A state already passed is not
     * checked again.
     */
    private suspend fun waitForFocusAndAE() {
        // One budget shared by all four loops. The pre-decrement runs only while a loop's state
        // condition holds, so there are at most 59 waits, about 2.95 s in total. Once the budget
        // reaches zero, every remaining loop exits at once.
        var timeout = 60
        var bShowHint = false
        try {
            while ((mAFState == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN)
                && (--timeout > 0)
            ) {
                // The "hold still" toast appears at most once per capture, on the first wait in
                // any loop.
                if (!bShowHint) {
                    bShowHint = true
                    showFocusToast()
                }
                delay(50)
            }
            while ((mAFState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN)
                && (--timeout > 0)
            ) {
                if (!bShowHint) {
                    bShowHint = true
                    showFocusToast()
                }
                delay(50)
            }
            while ((mAEState == CameraMetadata.CONTROL_AE_STATE_SEARCHING)
                && (--timeout > 0)
            ) {
                if (!bShowHint) {
                    bShowHint = true
                    showFocusToast()
                }
                delay(50)
            }
            while ((mAWBState == CameraMetadata.CONTROL_AWB_STATE_SEARCHING)
                && (--timeout > 0)
            ) {
                if (!bShowHint) {
                    bShowHint = true
                    showFocusToast()
                }
                delay(50)
            }
        } catch (e: Exception) {
            Log.e("DalrerexSDK", "CameraActivity waitForFocusAndAE", e)
        }
    }

    /**
     * Called on the camera thread after a still is stored; it reopens analysis and drawing.
     */
    private fun continueBatchScan() {
        // releaseBlockTakePicture() after Camera shutterClick
        mPauseDrawing = false
        ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG
        // Removes every pending handler callback, including earlier block releases and
        // enableDrawing posts, so only the release posted next remains. The next automatic capture
        // then comes at least 2.5 s after this one.
        handler.removeCallbacksAndMessages(null)

        releaseBlockTakePicture()
    }

    private fun shutter() {
        // Fades the overlay from opaque to transparent over 300 ms, then hides it and restores
        // full alpha for the next shot.
        mViewBinding!!.shutterView.setVisibility(View.VISIBLE)
        mViewBinding!!.shutterView.animate().alpha(0f).setDuration(SHUTTER_DURATION)
            .withEndAction(Runnable {
                mViewBinding!!.shutterView.setVisibility(View.INVISIBLE)
                mViewBinding!!.shutterView.setAlpha(1f)
            })
    }

    /**
     * Runs on the main thread. Exceptions are caught inside, so the returned Deferred never
     * carries one.
     */
    private fun finishScan() = scope.async {
        try {
            // Abort related Coroutines and block all callbacks from here on
            ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE

            // Clears the edge overlay before processing starts.
            mPathDrawable!!.clear() // Highlighter end

            val pd = ProgressDialog(this@ActivityScan, getString(R.string.processing_pages))
            pd.show(this@ActivityScan)

            // Suspends without blocking the main thread until WorkerBatch has processed every
            // queued still.
            WorkerBatch.waitTillFinishedAsync().await()

            pd.hide(this@ActivityScan)

            // The plural message shows the count of pages that failed, for example "2" for two
            // failed stills.
            if (WorkerBatch.hasError()) {
                AlertHandler.showError(
                    this@ActivityScan,
                    resources.getQuantityString(
                        R.plurals.error_batchscan_with_count,
                        WorkerBatch.errorCount,
                        WorkerBatch.errorCount
                    ),
                    "ActivityScan finishScan WorkerBatch had " + WorkerBatch.errorCount + " errors"
                )
            }
            // Errors are cleared so the next batch starts from zero.
            WorkerBatch.resetErrorCount()

            // This activity stays open underneath; returning to it runs onResume, which resets the
            // capture status to UNGUELTIG.
            val editImageIntent = Intent(this@ActivityScan, EditImageActivity::class.java)
            startActivity(editImageIntent)
        } catch (e: Exception) {
            Log.e("DalrerexSDK", "ScanActivity finishScan", e)
        }
    }

    /**
     * Runs on the main thread after a failed capture. Unlike continueBatchScan, it unblocks
     * automatic capture immediately and clears the overlay.
     */
    private fun resetCaptureDueToError() {
        mBlockTakePicture = false
        mPauseDrawing = false
        ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG
        mPathDrawable!!.clear()
    }

    private fun updateFinishButton(addOne: Boolean = false) {
        if (batchScanCounterBadge == null) {
            batchScanCounterBadge = BadgeDrawable.create(mViewBinding!!.finishButton.context)
            BadgeUtils.attachBadgeDrawable(
                batchScanCounterBadge!!,
                mViewBinding!!.finishButton
            )
        }

        // With addOne, the badge counts the still just captured on top of Document.pageCount().
        batchScanCounterBadge!!.setNumber(if (addOne) Document.pageCount() + 1 else Document.pageCount())
        // The finish button stays hidden while the count is 0, for example before the first page
        // is scanned.
        mViewBinding!!.finishButton.visibility =
            if ((batchScanCounterBadge!!.getNumber() > 0)) View.VISIBLE else View.INVISIBLE
    }

    private fun showEdgeDetectionExplanation() {
        val alertBuilder: MaterialAlertDialogBuilder =
            MaterialAlertDialogBuilder(this)
        val customLayout = layoutInflater
            .inflate(R.layout.edge_detection_dialog, null)
        alertBuilder.setView(customLayout)

        // add a button
        alertBuilder.setPositiveButton(getString(R.string.allright)) { dialog: DialogInterface?,
                                                                       which: Int ->
        }

        // create and show the alert dialog
        val alertDialog = alertBuilder.create()
        // Any dismissal, whether by the button, back or an outside tap, starts the camera. If the
        // dialog is never shown because the activity is finishing, the camera is not started.
        alertDialog.setOnDismissListener { dialog: DialogInterface -> startCamera() }
        if (!isFinishing && !isDestroyed) {
            alertDialog.show()
        }
    }

    private fun updateButtonsLayoutHeight() {
        // Posted so the preview has been measured and its width is known.
        mViewBinding!!.previewView.post {
            // Height of a 4:3 portrait preview for this width; for example, a 1080 px width gives
            // 1440 px, and a 2200 px root then leaves 760 px for the buttons.
            val height =
                ((mViewBinding!!.previewView.width.toDouble() * 4 / 3).toInt()).toDouble()

            // Get the available height (differs between devices)
            val remainingHeight = (mViewBinding!!.root.height - height).toInt()
            // The button area is resized only when more than Helper.pxToDp(56.0) remains. The
            // CHANGING transition animates the height change.
            if (remainingHeight > Helper.pxToDp(56.0)) {
                mViewBinding!!.buttonsLayout.layoutTransition.enableTransitionType(
                    LayoutTransition.CHANGING
                )
                mViewBinding!!.buttonsLayout.layoutParams.height = remainingHeight
                mViewBinding!!.buttonsLayout.requestLayout()
            }
        }
    }
}
