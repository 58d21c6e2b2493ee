/*
 * Declares the JNI bridge to the native document engine, so loading, analysis, full-text OCR
 * storage, tracing and error reporting all go through these external functions. They throw
 * UnsatisfiedLinkError if called before their native library is loaded.
 */
package de.dalrerex.sdk.dataextraction

import androidx.annotation.Keep

@Keep
object LibHelper {

    external fun libLoadDocFile(fileName: String, fileType: Int, pages: Int): Boolean
    external fun libLoadDocFileMemory(byteArray: ByteArray, length: Int, fileType: Int, pages: Int): Boolean
    external fun libLoadFile(path: String): Boolean
    external fun libLoad(bytes: ByteArray, extension: String): Boolean
    external fun initScanStapel(): Boolean
    external fun analyzeConfig(toRead: Int, ownIBAN: String): Boolean
    external fun analyze(): String

    external fun getOCRData(): String
    external fun fulltextGetText(page: Int): String
    /**
     * A page is opened with its pixel size, filled word by word with fulltextAddWord and then
     * stored with fulltextWriteOCRFile, as TextDetector does.
     */
    external fun fulltextOpenPage(page: Int, cols: Int, rows: Int): Boolean
    external fun fulltextAddWord(text: String, left: Int, top: Int, right: Int, bottom: Int): Boolean
    external fun fulltextWriteOCRFile(page: Int): Boolean
    external fun nextOCRPageJPG(textDetector: TextDetector): Boolean
    external fun writeTrace(traceLevel: Int, message: String)
    external fun setLastError(errorId: Int, lastError: String): Boolean

    /**
     * Callers send ordinal, so each constant's position is its numeric code, and inserting or
     * reordering constants changes the codes.
     */
    @Keep
    enum class enError {
        NoError,
        FileIo,
        TechnicalOnly,
        BufferOverflow,
        DataNotFound,
        DataDuplicate,
        NullPointer,
        DataNotValid,
        ParameterError,
        NoChanges,
        NoMoreMemory,
        CryptoError,
        PasswordNotValid,
        ErrorLogin,
        DeviceNotFound,
        NoDeviceFound,
        VolltextDBNoData,
        PathNotFound,
        CreatePublicFolderNew,
        RepairAction,
        UserAbort,
        NewDBFormat,
        WarningToAppcenter,
        ConnectedData
    }
}
