package de.dalrerex.sdk.ui

import androidx.annotation.Keep

import de.dalrerex.sdk.ui.scantips.ScanTips

import java.io.File
import java.io.Serializable

@Keep
open class BaseScannerConfiguration : Serializable {

    /**
     * If set to true the user can decide between automatic capturing of the image if positioned good and manual capture
     */
    var allowCaptureModeSetting: Boolean = false

    /**
     * If set to true the image is automatically captured as soon as the document can be recognized in the live preview and it is more or less aligned
     */
    private var _autoCapture: Boolean = true
    /**
     * Setting this also copies the value into DeviceConfig.bAutomatischAusloesen, so the last
     * configuration assigned wins for every reader of that global, not only for this instance.
     */
    var autoCapture: Boolean
        get() = _autoCapture
        set(value) {
            _autoCapture = value
            DeviceConfig.bAutomatischAusloesen = value
        }

    /**
     * The default Scanfilter to apply.
     */
    private var _defaultScanFilter: ScanFilter = ScanFilter.ILLUSTRATION
    /**
     * The setter stores the filter's value() in ImageManager.scanFilter, so changing the filter
     * here changes the global filter as well.
     */
    var defaultScanFilter: ScanFilter
        get() = _defaultScanFilter
        set(value) {
            _defaultScanFilter = value
            ImageManager.scanFilter = value.value()
        }

    /**
     * The configurable elements of the page edit view
     */
    var pageEditConfig: PageEditConfiguration = PageEditConfiguration()

    /**
     * The theme being used
     */
    var theme: Int = R.style.DalrerexSDK_Theme_Default

    /**
     * Overrides some of the colors being defined in the theme (see ColorConfiguration)
     */
    var colorConfig: ColorConfiguration = ColorConfiguration()

    /**
     * The source to get the images from (default is CAMERA)
     */
    var source: Source = Source.CAMERA

    /**
     * The list of images to import
     */
    var sourceImages: List<File> = emptyList()

    /**
     * If set to true an automated crop will be applied to each page
     */
    var autoCrop: Boolean = true

    /**
     * If false only a single page can be scanned using the camera.
     */
    var multiPage: Boolean = true

    /**
     * In case the user shall have the possibility for a manual capture the camera can focus
     * automatically prior to capturing
     */
    var preCaptureFocus: Boolean = true

    /**
     * The configurable texts
     */
    var textConfig: TextConfiguration = TextConfiguration()

    /**
     * The configurable elements of the different buttons
     */
    var buttonConfig: ButtonConfiguration = ButtonConfiguration()

    /**
     * If set to true the captured pages have to be confirmed
     */
    var confirmPages: Boolean = false

    /**
     * If set to true the pages can be edited
     */
    var allowPageEditing: Boolean = true

    /**
     * Configuration of the maximum number of pages to capture. Default: unlimited.
     */
    internal var maxNumberPages: Int = -1

    /**
     * In case of automatic capture the application is requesting a short vibration to inform the user
     */
    var vibrateOnCapture: Boolean = false

    var statusBarAppearance: StatusBarAppearance? = null

    var navigationBarAppearance: NavigationBarAppearance? = null

    var onboarding: Onboarding? = Onboarding()

    var scanTips: ScanTips? = null

    /**
     * Property initializers write only the backing fields and skip the setters. Assigning again
     * here makes every new instance push its defaults into the two globals, which resets them.
     * Java deserialization runs neither this block nor the setters.
     */
    init {
        autoCapture = true
        defaultScanFilter = ScanFilter.ILLUSTRATION
    }
}
