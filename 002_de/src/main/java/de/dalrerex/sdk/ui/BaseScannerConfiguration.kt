package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import de.dalrerex.sdk.ui.scantips.ScanTips
import java.io.File
import java.io.Serializable

/**
 * All generic configuration properties of the [DocumentScannerConfiguration]
 */
@Keep
open class BaseScannerConfiguration : Serializable {
    /**
     * The scan is triggered automatically as soon as the focus is detected
     * and the current image is stable. Required '[autoCrop]' = true
     */
    var autoCapture: Boolean = true
        set(value) {
            field = value
            // Each write is also passed to DeviceConfig, so the value there follows the last
            // assignment made through any instance.
            DeviceConfig.bAutomatischAusloesen = value
        }

    /**
     * The default Scanfilter to use. 
     */
    var defaultScanFilter: ScanFilter = ScanFilter.ILLUSTRATION
        set(value) {
            field = value
            // ImageManager keeps the filter's numeric value, not the enum itself.
            ImageManager.defaultFilterIndex = value.value()
        }

    /**
     * The theme resource to use for Activities and Fragments. For example, all dialogs will be derived from this theme.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    var theme: Int = R.style.DalrerexSDK_Theme_Default

    /**
     * Allow user to select between auto capture & manual capture
     */
    var allowCaptureModeSetting: Boolean = false

    /**
     * All generic color configuration of the [DocumentScannerConfiguration]
     */
    var colorConfig: ColorConfiguration = ColorConfiguration()

    /**
     * The [Source] where to get the document scans from
     */
    var source: Source = Source.CAMERA

    /**
     * If using manual '[source]', you can provide a list of image files
     */
    var sourceImages: List<File> = emptyList()

    /**
     * Activates automatic corner detection by default
     */
    var autoCrop: Boolean = true

    /**
     * Switches the option to take multiple images
     */
    var multiPage: Boolean = true

    /**
     * Enables preCaptureFocus if the device supports
     */
    var preCaptureFocus: Boolean = true

    /**
     * All general text configuration of the [DocumentScannerConfiguration]
     */
    var textConfig: TextConfiguration = TextConfiguration()

    /**
     * All general button configuration of the [DocumentScannerConfiguration]
     */
    var buttonConfig: ButtonConfiguration = ButtonConfiguration()

    /**
     * When enabled end-users are able to change filters and corners before processing,
     * otherwise the images are directly processed using the software-preCaptureFocus and
     * proposed corner.
     */
    var confirmPages: Boolean = false
        @Suppress("unused")
        get() = field

    /**
     * Allow user to delete page
     */
    var allowPageEditing: Boolean = true

    @Suppress("MemberVisibilityCanBePrivate")
    internal var maxNumberPages: Int = -1

    /**
     * Vibrates the phone, when a scan is captured (successfully). Requires vibration permission.
     */
    var vibrateOnCapture: Boolean = false

    /**
     * Customizes the status bar of the scanner views.
     * If 'null', the current color of the parent app is used.
     */
    var statusBarAppearance: StatusBarAppearance? = null

    /**
     * Customizes the navigation bar of the scanner views.
     * If 'null', the current color of the parent app is used.
     */
    var navigationBarAppearance: NavigationBarAppearance? = null

    /**
     * Configures how the onboarding flow is displayed.
     *
     * Passing `null` disables the onboarding view completely.
     */
    var onboarding: Onboarding? = Onboarding()

    var scanTips: ScanTips? = null

    /**
     * All configurations of the images that shall be edited
     */
    var pageEditConfig: PageEditConfiguration = PageEditConfiguration()

    /**
     * This runs on every construction, so creating a new configuration resets DeviceConfig and
     * ImageManager to these defaults even if another instance changed them. Java deserialization
     * of this Serializable class skips constructors, so a deserialized copy never passes its
     * values on there.
     */
    init {
        // Run the setters once so the defaults reach DeviceConfig and ImageManager
        autoCapture = true
        defaultScanFilter = ScanFilter.ILLUSTRATION
    }
}
