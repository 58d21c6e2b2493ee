/*
 * Runs one scanner session. onCreate reads a photo-payment or document configuration from the
 * intent into shared companion state and styles the toolbar from it. It then starts the scanning
 * library and shows a scan fragment, an image-edit fragment after a gallery pick, or an import
 * screen for files passed in from outside. For outside photo-payment imports,
 * handlePhotoPaymentImport shows a preview and searches the file for a GiroCode. It then either
 * finishes through finishAfterMinimumDelay and finishWithAnalyzeData or falls back to
 * startPreviewJob. The companion configuration is lateinit, so onCreate must assign it before
 * anything reads it. Results go back as RESULT_OK, with an analysis string only in photo-payment
 * mode, or as RESULT_CANCELED.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.add
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope

import com.google.android.material.progressindicator.LinearProgressIndicator

import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration

import CyvaBex.barcode.ExceptionLogger
import CyvaBex.barcode.FirstBarcodeSearch
import CyvaBex.barcode.TrialLicenseLauncher
import CyvaBex.databinding.ToolbarLayoutBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/**
 * The no-argument constructor is the one the system uses to create the activity; all setup happens
 * in onCreate.
 */
class ActivityDalrerex() : AppCompatActivity() {

    /**
     * Set in onCreate before any other method uses it; later methods dereference it with !!, so
     * they must not run before onCreate has inflated the layout.
     */
    private var layoutViews: ToolbarLayoutBinding? = null
    /**
     * Reset to null on each first creation; finishWithAnalyzeData returns it when it is given no
     * analysis string of its own.
     */
    internal var lastAnalyzeData: String? = null
    /**
     * Non-null only after handlePhotoPaymentImport has inflated the import screen, so
     * onSaveInstanceState uses it as the marker for an outside import, and onDestroy uses it to
     * release the preview bitmap.
     */
    private var previewImageView: ImageView? = null

    /**
     * Shared state of the current scanner session.
     */
    @Keep
    companion object {
        //The configuration of the current scanner session
        @JvmStatic
        lateinit var documentScannerConfiguration: BaseScannerConfiguration

        //Photopayment mode will be used to scan images for giro codes only
        @JvmStatic
        var isPhotoPayment = false

        //Uris of the last selected external images to import
        var importedImageUris: List<Uri> = ArrayList()

        /**
         * Holds only the target class. The caller must add the configuration extra, and
         * PHOTO_PAYMENT_KEY if needed, because onCreate dereferences the configuration extra with
         * !!.
         */
        @JvmStatic
        fun newScanIntent(context: Context): Intent {
            return Intent(context, ActivityDalrerex::class.java)
        }

        /**
         * Sets icon, title, tint and title size on a toolbar menu item from the given button and
         * the session configuration, so it needs documentScannerConfiguration to be assigned
         * already.
         */
        @JvmStatic
        internal fun styleToolbarItem(menuItem: MenuItem, context: Context, config: DalrerexButton) {
            // Any exception in the body is logged and swallowed. Examples are a malformed colour
            // string passed to Color.parseColor or a configuration that is still unassigned. The
            // item is then left partly styled.
            try {
                val icon = config.icon
                if (icon == null) {
                    menuItem.setIcon(null)
                } else {
                    //only apply the icon if it resolves to an existing resource
                    val isValidIcon = try {
                        // getResourceName throws NotFoundException for an id that names no
                        // resource, which turns a bad icon id into false instead of an exception.
                        context.resources.getResourceName(icon) != null
                    } catch (e: Resources.NotFoundException) {
                        false
                    }
                    if (isValidIcon) {
                        menuItem.setIcon(icon)
                    } else {
                        Logger.error("ActivityDalrerex styleToolbarItem invalid icon resource provided")
                    }
                }
                menuItem.title = config.title
                val color = documentScannerConfiguration.colorConfig.colorTopBarForeground
                if (color != null) {
                    // Only UI_MODE_NIGHT_YES selects the dark colour; "no" and "undefined" both
                    // fall back to the light one.
                    val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                            Configuration.UI_MODE_NIGHT_YES
                    menuItem.icon?.setTint(Color.parseColor(if (isNightMode) color.dark else color.light))
                    menuItem.title?.let { title ->
                        val coloredTitle = SpannableString(title)
                        coloredTitle.setSpan(
                            ForegroundColorSpan(Color.parseColor(if (isNightMode) color.dark else color.light)),
                            0,
                            coloredTitle.length,
                            0
                        )
                        menuItem.title = coloredTitle
                    }
                }
                // Without a configured toolbar text size the method ends here, after the colour
                // step.
                val textSize = documentScannerConfiguration.textConfig.textSizeTopToolbar ?: return
                val title = menuItem.title ?: return
                // When the colour step already made a SpannableString, the size span is added to
                // that same object, so both spans apply; otherwise the plain title is wrapped
                // first.
                val sizedTitle = title as? SpannableString ?: SpannableString(title)
                sizedTitle.setSpan(
                    AbsoluteSizeSpan((textSize * Resources.getSystem().displayMetrics.density).roundToInt()),
                    0,
                    sizedTitle.length,
                    0
                )
                menuItem.title = sizedTitle
            } catch (e: Exception) {
                ExceptionLogger.logError("ActivityDalrerex styleToolbarItem Exception: ", e, Logger)
            }
        }

        /**
         * Empties the shared import list and the configuration's source images so that a later
         * session starts with no imported images.
         */
        fun clearImageImportUris() {
            try {
                (importedImageUris as MutableList<Uri>).clear()
                documentScannerConfiguration.sourceImages = emptyList()
            } catch (e: Exception) {
                Logger.error("ActivityDalrerex styleToolbarItem invalid icon resource provided")
            }
        }
    }

    //external import launcher for a single gallery image
    private val singleImageLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // A single pick is wrapped in a mutable list, so importedImageUris always holds a
            // list. The edit fragment is added only after the URIs are stored.
            importedImageUris = mutableListOf(uri)
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add<EditImageFragment>(R.id.fragment_container_view)
            }
        } else {
            // Backing out of the picker returns nothing to show, so the whole activity ends as
            // cancelled.
            setResult(RESULT_CANCELED)
            finish()
        }
    }
    //external import launcher for multiple images
    private val multipleImageLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The picker's list replaces the previous import list as it is.
            importedImageUris = uris
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add<EditImageFragment>(R.id.fragment_container_view)
            }
        } else {
            // An empty selection is treated like a cancelled pick.
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * The companion fields are assigned before super.onCreate. So they already hold this intent's
     * values when super.onCreate restores any saved fragments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        isPhotoPayment = intent.getBooleanExtra("PHOTO_PAYMENT_KEY", false)
        documentScannerConfiguration = if (isPhotoPayment) {
            // The extra key is the Kotlin class's toString, the word "class" followed by the
            // qualified name. The sender must use the same key, or the !! throws.
            intent.getSerializableExtraCompat(
                PhotoPaymentConfiguration::class.toString(),
                PhotoPaymentConfiguration::class.java
            )!!
        } else {
            intent.getSerializableExtraCompat(
                DocumentScannerConfiguration::class.toString(),
                DocumentScannerConfiguration::class.java
            )!!
        }

        //Edge to edge is enabled by default, the app can override status and navigation bar appearance.
        enableEdgeToEdge()
        // Each bar's appearance is changed only when configured. A null value leaves the default
        // chosen by enableEdgeToEdge.
        if (documentScannerConfiguration.statusBarAppearance != null) {
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars =
                    documentScannerConfiguration.statusBarAppearance == StatusBarAppearance.LIGHT
            }
        }
        if (documentScannerConfiguration.navigationBarAppearance != null) {
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightNavigationBars =
                    documentScannerConfiguration.navigationBarAppearance == NavigationBarAppearance.LIGHT
            }
        }

        // Runs after the window setup above and before setTheme and the layout inflation below.
        super.onCreate(savedInstanceState)

        //Set scanner theme
        setTheme(documentScannerConfiguration.theme)

        // The theme set just before applies to the views inflated here.
        val layoutRoot =
            ToolbarLayoutBinding.inflate(layoutInflater)
        layoutViews = layoutRoot
        setContentView(layoutRoot.root)
        setSupportActionBar(layoutRoot.toolbar)
        // supportActionBar cannot be null directly after setSupportActionBar, which the !! relies
        // on.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true) //show back arrow
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Must follow the inflation because the listener is attached to the toolbar in
        // layoutViews.
        applyToolbarInsetListener()

        if (documentScannerConfiguration.textConfig.textSizeTitle != null) {
            // TextView.textSize takes the value in sp. Otherwise the title auto-sizes between 9
            // and 20 dip in steps of 1.
            layoutRoot.title.textSize = documentScannerConfiguration.textConfig.textSizeTitle!!
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                layoutRoot.title, 9, 20, 1, TypedValue.COMPLEX_UNIT_DIP
            )
        }
        if (documentScannerConfiguration.textConfig.textDocumentTitle != null) {
            layoutRoot.title.setText(documentScannerConfiguration.textConfig.textDocumentTitle)
        }
        if (documentScannerConfiguration.colorConfig.colorTopBarForeground != null) {
            val color = documentScannerConfiguration.colorConfig.colorTopBarForeground
            // Unlike styleToolbarItem, this when lists each night mode. Any value other than
            // UI_MODE_NIGHT_YES still selects the light colour.
            val colorForeground: Int = when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                Configuration.UI_MODE_NIGHT_NO -> Color.parseColor(color!!.light)
                Configuration.UI_MODE_NIGHT_YES -> Color.parseColor(color!!.dark)
                else -> Color.parseColor(color!!.light)
            }
            layoutRoot.toolbar.setTitleTextColor(ColorStateList.valueOf(colorForeground))
            layoutRoot.toolbar.setNavigationIconTint(colorForeground)
        }
        if(documentScannerConfiguration.colorConfig.colorTopBarBackground != null) {
            val color = documentScannerConfiguration.colorConfig.colorTopBarBackground
            val colorBackground: Int = when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                Configuration.UI_MODE_NIGHT_NO -> Color.parseColor(color!!.light)
                Configuration.UI_MODE_NIGHT_YES -> Color.parseColor(color!!.dark)
                else -> Color.parseColor(color!!.light)
            }
            layoutRoot.toolbar.backgroundTintList = ColorStateList.valueOf(colorBackground)
            // The status bar gets the same colour as the toolbar background, so the two read as
            // one bar.
            window.statusBarColor = colorBackground
        }
        if (documentScannerConfiguration.colorConfig.colorTopBarTitle != null) {
            val color = documentScannerConfiguration.colorConfig.colorTopBarTitle
            val colorTitle: Int =  when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                Configuration.UI_MODE_NIGHT_NO -> Color.parseColor(color!!.light)
                Configuration.UI_MODE_NIGHT_YES -> Color.parseColor(color!!.dark)
                else -> Color.parseColor(color!!.light)
            }
            layoutRoot.title.setTextColor(ColorStateList.valueOf(colorTitle))
        }



        // On recreation the fragment manager restores the fragments already added, so library init
        // and fragment setup run only on first creation; an external import is set up again.
        if (savedInstanceState == null) {
            // If the library cannot start, no fragment is added. The return skips the rest of the
            // setup.
            if(!LibHelper.initScanStapel()) {
                // lastErrorCode is used as an ordinal of enError. Only the invalid-trial case
                // keeps the activity open, to launch the trial-licence screen; every other error
                // returns RESULT_CANCELED.
                if(LibHelper.enError.values()[LibHelper.lastErrorCode] == LibHelper.enError.TrialLicenseInvalid) {
                    MainScope().launch {
                        TrialLicenseLauncher(this@ActivityDalrerex).launch()
                    }
                } else {
                    setResult(RESULT_CANCELED, )
                    finish()
                }
                return
            }
            // Error counts and the last analysis are cleared so that nothing carries over from an
            // earlier session through shared state.
            WorkerBatch.resetErrorCount()
            lastAnalyzeData = null
            // Photo-payment mode ignores the configured source: it either handles outside URIs or
            // opens the camera scan.
            if (isPhotoPayment) {
                documentScannerConfiguration.onboarding?.showOnDemand(this)
                // set config for photo payment
                LibHelper.setScanConfig(100, ImageManager.EnFilter.PHOTO.ordinal)
                //handle the use case where the import is done externally without ActivityDalrerex
                intent.getParcelableArrayListExtra<Uri>(
                    "EXTERNAL_URIS_KEY"
                )?.let { uris ->
                    handlePhotoPaymentImport(uris)
                    // Returns from onCreate, so no scan fragment is added on top of the import
                    // screen.
                    return
                }
                //handle the use case for camera scan without external import
                supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    add<ScanFragment>(R.id.fragment_container_view)
                }
            } else {
                // Gallery sources add their fragment only later, in the picker callbacks. Camera
                // sources add ScanFragment at once, and any other source goes straight to
                // EditImageFragment.
                when (documentScannerConfiguration.source) {
                    Source.GALLERY -> {
                        // Launch the photo picker and let the user choose only images.
                        singleImageLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    }

                    Source.GALLERY_MULTIPLE -> {
                        // Launch the photo picker and let the user choose multiple images.
                        multipleImageLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    }

                    Source.CAMERA, Source.CAMERA_IMPORT -> {
                        documentScannerConfiguration.onboarding?.showOnDemand(this)
                        supportFragmentManager.commit {
                            setReorderingAllowed(true)
                            add<ScanFragment>(R.id.fragment_container_view)
                        }
                    }

                    else -> {
                        supportFragmentManager.commit {
                            setReorderingAllowed(true)
                            add<EditImageFragment>(R.id.fragment_container_view)
                        }
                    }
                }
            }
        } else if (savedInstanceState.getBoolean("EXTERNAL_IMPORT")) {
            // An external import shows no fragment that could be restored, so it is set up again.
            intent.getParcelableArrayListExtra<Uri>("EXTERNAL_URIS_KEY")?.let { handlePhotoPaymentImport(it) }
        }
    }

    /**
     * The flag is read back in onCreate to rebuild the import screen after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Set only once an external import has started, which onCreate does after a passed check.
        outState.putBoolean("EXTERNAL_IMPORT", previewImageView != null)
    }

    /**
     * Frees the preview bitmap and detaches it so the ImageView no longer points to a released
     * bitmap. Only the outside import screen sets previewImageView.
     */
    override fun onDestroy() {
        super.onDestroy()
        previewImageView?.let {
            val drawable = it.drawable
            if (drawable is BitmapDrawable) {
                drawable.bitmap?.let { bmp ->
                    Helper.safelyRelease(bmp)
                }
            }
            it.setImageDrawable(null)
        }

    }

    /**
     * In photo-payment mode the result is sent back in the launching intent, with analyzeData
     * falling back to lastAnalyzeData when null. Other modes return RESULT_OK with no data.
     */
    fun finishWithAnalyzeData(analyzeData: String?) {
        // Handle photo payment mode (inject analysis data if needed)
        if (isPhotoPayment) {
            intent.putExtra("analyzeData", analyzeData ?: lastAnalyzeData)
            setResult(RESULT_OK, intent)
        } else {
            setResult(RESULT_OK)
        }
        finish()
    }


    /**
     * Applies the given title to the toolbar unless a fixed document title is configured.
     */
    fun applyDocumentTitle(title: String?)  {
        // A fixed title from the configuration always wins over titles set at run time.
        if (documentScannerConfiguration.textConfig.textDocumentTitle != null) {
            return
        }
        layoutViews!!.title.text = title
    }

    /**
     * Renders the first page of the PDF and searches it for a GiroCode.
     */
    fun analyzeGiroCode(uri: Uri, finishImmediateIfResult: Boolean, showPreviewImage: Boolean): String? {
        // PdfRenderer is looked up by reflection, so this class loads even without it. The null
        // receiver means a static method is called. A missing class or method throws here and is
        // not caught in this method.
        val rendered = Class.forName("de.dalrerex.sdk.dataextraction.PdfRenderer")
            .getMethod("renderFirstPageAsBitmap", Uri::class.java, String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, uri, null, 3500)
        // A renderer result that is not a Bitmap, including null, counts as no page, and the
        // GiroCode is then null.
        val bitmap = rendered as? Bitmap
        // Reading is skipped when GiroCodeAnalyzer.isGiroCodeAllowed is false. A read or parse
        // exception is logged and also gives null.
        val giroCode = if (bitmap != null && GiroCodeAnalyzer.isGiroCodeAllowed()) {
            try {
                GiroCodeAnalyzer.parseGiroCodeToJSON(GiroCodeAnalyzer.barcodeReader.read(bitmap))
            } catch (e: Exception) {
                ExceptionLogger.logError("GiroCodeAnalyzer error processing bitmap: ", e, Logger)
                null
            }
        } else {
            null
        }
        // The rendered page is recycled here whether or not a code was found, so it must not be
        // used after this line.
        bitmap?.recycle()
        // With a code found and immediate finishing asked for, the activity finishes and no
        // preview starts.
        if (finishImmediateIfResult && giroCode != null) {
            finishWithAnalyzeData(giroCode)
            return giroCode
        }
        // Runs whether or not a code was found, unless the activity has already finished above.
        if (showPreviewImage) {
            startPreviewJob(uri)
        }
        return giroCode
    }

    /**
     * The toolbar takes the left, top and right insets of the system bars and the cutout but keeps
     * its own bottom padding. The insets are returned unconsumed, so other views still receive
     * them.
     */
    private fun applyToolbarInsetListener() {
        //move toolbar away from cutout area
        ViewCompat.setOnApplyWindowInsetsListener(layoutViews!!.toolbar) { view, insets ->
            val barInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )
            view.setPadding(barInsets.left, barInsets.top, barInsets.right, view.paddingBottom)
            insets
        }
    }

    //keep the external import views away from system bars and cutout areas
    private fun applyInsetListeners(
        imageView: ImageView,
        infoTextView: TextView,
        progressBar: LinearProgressIndicator
    ) {
        // Only the image view also takes the bottom inset. The text and the progress bar keep
        // their top and bottom padding and move only sideways.
        ViewCompat.setOnApplyWindowInsetsListener(imageView) { view, insets ->
            val barInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )
            view.setPadding(barInsets.left, view.paddingTop, barInsets.right, barInsets.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(infoTextView) { view, insets ->
            val barInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )
            view.setPadding(barInsets.left, view.paddingTop, barInsets.right, view.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(progressBar) { view, insets ->
            val barInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )
            view.setPadding(barInsets.left, view.paddingTop, barInsets.right, view.paddingBottom)
            insets
        }
    }

    //Handle the use case only for external import without camera
    private fun handlePhotoPaymentImport(external: ArrayList<Uri>) {
        try {
            // Runs both on first creation and after recreation, and sets up the whole import
            // screen each time.
            layoutViews!!.title.text = getString(R.string.dalrerex__sdk_photopayment_title)
            // A ViewStub inflates only once, and this method runs at most once per activity.
            val importView = layoutViews?.viewStub?.inflate()!! // inflates the viewStub
            // The inflated stub is made visible explicitly, so the import screen shows even if its
            // layout starts hidden.
            importView.visibility = View.VISIBLE
            previewImageView = importView.findViewById(R.id.imageView)
            val infoTextView = importView.findViewById<TextView>(R.id.infoLabel)!!
            val progressBar =
                importView.findViewById<LinearProgressIndicator>(R.id.progressBar)!!
            // Needs previewImageView assigned above; it is set here and nowhere else in this
            // class.
            applyInsetListeners(
                previewImageView!!,
                infoTextView,
                progressBar
            )
            // Only the first URI drives the preview and the PDF check. An empty list makes first()
            // throw, which the outer catch logs.
            val uri = external.first()
            val isPDF = Helper.isPDF(uri)
            // Start time and minimum are used by finishAfterMinimumDelay so that the import screen
            // stays up for at least one second.
            val imageLoadingStart = System.currentTimeMillis()
            val minimumLoadingTime = 1000
            //start preview image job
            val imagePreviewJob = lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val bitmap = if (isPDF) {
                        // The preview uses a render value of 1500, where analyzeGiroCode uses 3500
                        // for reading.
                        Class.forName("de.dalrerex.sdk.dataextraction.PdfRenderer")
                            .getMethod(
                                "renderFirstPageAsBitmap",
                                Uri::class.java,
                                String::class.java,
                                Int::class.javaPrimitiveType
                            )
                            .invoke(null, uri, null, 1500) as? Bitmap
                    } else {
                        Helper.decodeScaledBitmap(uri, 1500, contentResolver)
                    }
                    // A null result leaves the preview empty; the GiroCode search below still
                    // runs.
                    if(bitmap != null) {
                        withContext(Dispatchers.Main) {
                            previewImageView?.setImageBitmap(bitmap)
                        }
                    }
                } catch (e: Exception) {
                    ExceptionLogger.logError(
                        "handleExternalImportForPhotoPayment imagePreviewJob Exception: ",
                        e,
                        Logger
                    )
                }
            }
            // The handler runs however the job ends, so a failed preview does not stop the
            // GiroCode search.
            imagePreviewJob.invokeOnCompletion { _ ->
                if (isPDF) {
                    try {
                        val giroCode =
                            analyzeGiroCode(uri, false, false)
                        if (giroCode != null) {
                            finishAfterMinimumDelay(
                                imageLoadingStart,
                                minimumLoadingTime,
                                giroCode
                            )
                        } else {
                            // With no code, the analysis task runs with the placeholder shown.
                            startPreviewJob(uri, true)
                        }
                    } catch (e: Exception) {
                        ExceptionLogger.logError(
                            "handleExternalImportForPhotoPayment imagePreviewJob completion pdf Exception: ",
                            e,
                            Logger
                        )
                        // As with no GiroCode: the analysis tells what it can read of the file.
                        startPreviewJob(uri, true)
                    }
                } else {
                    // Images are searched through FirstBarcodeSearch with every URI of the import,
                    // not just the first one.
                    lifecycleScope.launch { FirstBarcodeSearch(
                        context = this@ActivityDalrerex,
                        uris = external,
                        onResult = { giroCode: String ->
                            finishAfterMinimumDelay(
                                imageLoadingStart,
                                minimumLoadingTime,
                                giroCode
                            )
                        },
                        onNoResult = {
                            startPreviewJob(
                                uri,
                                true
                            )
                        }
                    ) }
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.logError("handleExternalImportForPhotoPayment Exception: ", e, Logger)
        }
    }

    /**
     * Waits out whatever is left of minTime and then finishes. For example, 300 ms after the start
     * with a minimum of 1000 it sleeps 700 ms, while at 1200 ms the remainder is negative and it
     * finishes at once.
     */
    private fun finishAfterMinimumDelay(startTime: Long, minTime: Int, giroCode: String?) {
        val elapsed = System.currentTimeMillis() - startTime
        val remaining = minTime - elapsed
        // Thread.sleep blocks the thread that calls this method for the remaining time.
        if (remaining > 0) Thread.sleep(remaining)
        finishWithAnalyzeData(giroCode)
    }

    /**
     * Both parameters are optional: no URI and no placeholder by default.
     */
    internal fun startPreviewJob(uri: Uri? = null, showPlaceholder: Boolean = false) {
        // Runs on MainScope, the main dispatcher, not on lifecycleScope, so the task is not tied
        // to this activity's lifecycle.
        MainScope().launch {
            DocumentAnalysisTask(uri, this@ActivityDalrerex, showPlaceholder).analyze()
        }
    }

}
