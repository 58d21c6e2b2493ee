package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.nio.ByteBuffer

/**
 * The UI's way into the native engine. The native library is loaded when this object is first
 * accessed. Pages are numbered from 1; the engine keeps a current ("akt") page.
 */
@Keep
object LibHelper {
    init {
        System.loadLibrary("DalrerexSDK.Android")
    }

    /** Starts a new, empty page stack (a scan session); false with lastErrorCode set on failure. */
    external fun initScanStapel(): Boolean

    /** The enError ordinal of the last error. */
    val lastErrorCode: Int
        external get

    external fun setLastError(errorId: Int, lastError: String): Boolean
    external fun writeTrace(traceLevel: Int, message: String)

    /** JPEG quality in percent and the default filter (EnFilter ordinal) of the session. */
    external fun setScanConfig(quality: Int, filter: Int): Boolean

    /** [width, height] of the current page's original image. */
    val sizeAktImage: IntArray
        external get

    /** Detects the document quad on the current image; the four points are filled in. */
    external fun imageCalcCliping(p0: ImageDetectionPoint, p1: ImageDetectionPoint, p2: ImageDetectionPoint, p3: ImageDetectionPoint): Boolean

    /** Loads an RGBA_8888 camera frame (with its crop rect) and detects the quad in it. */
    external fun imageLoadAndCalcClipingColor(
        buffer: ByteBuffer, strideWidth: Int, strideHeight: Int,
        p0: ImageDetectionPoint, p1: ImageDetectionPoint, p2: ImageDetectionPoint, p3: ImageDetectionPoint,
        color: Boolean, cropLeft: Int, cropTop: Int, cropWidth: Int, cropHeight: Int
    ): Boolean

    external fun imageCancelCalcCliping(): Boolean

    /** Loads the JPEG bytes as a new page (the new current page). */
    external fun imageLoadOrgJPEGFile(data: ByteArray, useCCITTCompression: Boolean): Boolean

    /** Loads a captured camera JPEG as a new page, turned a quarter clockwise when rotate90. */
    external fun imageLoadOrgJPEGCamera(data: ByteArray, rotate90: Boolean): Boolean

    /** Cuts the current page by four points (top left, top right, bottom right, bottom left). */
    external fun imageCut(x1: Int, y1: Int, x2: Int, y2: Int, x3: Int, y3: Int, x4: Int, y4: Int): Boolean

    /** [JPEG bytes within the maximum size (0: none), width, height of the page in the engine] of the current page. */
    external fun imageAktImageJPG(maxWidth: Int, maxHeight: Int): Any?

    /** Applies a filter (EnFilter ordinal) to the current page. */
    external fun imageConvert(filter: Int): Boolean
    external fun imageNAktPage(): Int

    /** Makes the page current; toOrg restores the state stored by imageStoreAktToOrgCut. */
    external fun imageGoToPage(page: Int, toOrg: Boolean): Boolean
    external fun imageRemovePage(page: Int): Boolean
    external fun imageFreeAllScannedPages(): Boolean

    /** Turns the current page by quarter turns clockwise. */
    external fun imageRotate(quarterTurns: Int): Boolean
    external fun imageMovePage(from: Int, to: Int): Boolean
    external fun imageStoreAktToOrgCut(): Boolean

    /** Loads the uncut original of the current page. */
    external fun imageLoadOrg(): Boolean
    external fun imageGetColorModeAktPage(colorMode: ColorMode): Boolean
    external fun imageLoadAktPageColorMode(colorMode: Int, direction: Int): Boolean

    /** The cut corners of a page (-1: the current one). */
    external fun imageGetCornerPoints(page: Int, tl: ImageDetectionPoint, tr: ImageDetectionPoint, br: ImageDetectionPoint, bl: ImageDetectionPoint): Boolean

    /** Makes the small preview of the current page that the filter thumbnails are made from. */
    external fun libLoadPreviewImage(): Boolean

    /** The preview with the filter applied, as the path of an image file. */
    external fun libGetFilterPreviewImage(filter: Int): String
    external fun getStampJPG(page: Int): ByteArray

    /** A bit mask of the payment data found in the analysis JSON (negative: not valid). */
    external fun checkAnalyzeResultValid(json: String): Int

    /**
     * Error ids are passed as ordinal. The order of the constants is the numbering, so inserting
     * or reordering them changes every later id.
     */
    @Keep
    enum class enError {
        NoError, FileIo, TechnicalOnly, BufferOverflow, DataNotFound, DataDuplicate, NullPointer, DataNotValid, ParameterError, NoChanges, NoMoreMemory, CryptoError, PasswordNotValid, ErrorLogin, DeviceNotFound, NoDeviceFound, VolltextDBNoData, PathNotFound, CreatePublicFolderNew, RepairAction, UserAbort, NewDBFormat, WarningToAppcenter, ConnectedData, TrialLicenseInvalid
    }
}
