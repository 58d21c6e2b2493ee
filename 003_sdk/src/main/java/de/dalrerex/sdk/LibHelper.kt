package de.dalrerex.sdk

/**
 * The native library is loaded when this object is first accessed, so any call below triggers the
 * load first.
 */
object LibHelper {
    /**
     * Object initialisation runs once per process, so the library is loaded only once.
     */
    init {
        // Under System.loadLibrary naming this resolves to libDalrerexSDK.Android.so. If it is
        // missing, UnsatisfiedLinkError is thrown on first access.
        System.loadLibrary("DalrerexSDK.Android")
    }

    /**
     * Initializes the Dalrerex library.
     *
     * @param licenseKey  The license key.
     * @param basePath    The base path for storage.
     * @param packageName The package name of the application.
     * @param version     The version code.
     * @return True if initialization is successful, false otherwise.
     */
    external fun initSDK(
        licenseKey: String,
        basePath: String,
        packageName: String,
        version: Int
    ): Boolean

    /**
     * Gets the version of the Dalrerex library.
     *
     * @return The version of the Dalrerex library.
     */
    external fun version(): Int

    /**
     * Gets the page count of the document.
     *
     * @return The page count of the document.
     */
    @JvmStatic
    external fun pageCount(): Int

    /**
     * Gets the last error message.
     *
     * @return The last error message.
     */
    external fun getLastError(): String

    /**
     * Sets the last error message.
     *
     * @param errorId   The enum code.
     * @param lastError The error message.
     * @return True if successful, false otherwise.
     */
    external fun setLastError(errorId: Int, lastError: String): Boolean

    /**
     * Sets cliping model path.
     * @param path The path to the model file.
     */
    external fun setClipingModelPath(path: String)

    /**
     * Loads a file for processing.
     *
     * @param path The path to the file.
     * @return True if loading is successful, false otherwise.
     */
    external fun libLoadFile(path: String): Boolean

    /**
     * Loads a byte array for processing.
     *
     * @param bytes     The byte array containing the file data.
     * @param extension The file extension.
     * @return True if loading is successful, false otherwise.
     */
    external fun libLoad(bytes: ByteArray, extension: String): Boolean

    /**
     * Adds a page to the document identified by the file path.
     * @param path The path to the file to be added as a page.
     * @return True if successful, false otherwise.
     */
    external fun libAddPageFile(path: String): Boolean
    /**
     * This is the byte-array counterpart of libAddPageFile. The extension gives the format of the
     * bytes, as in libLoad.
     */
    external fun libAddPage(bytes: ByteArray, extension: String): Boolean

    /**
     * Writes the processed document to a PDF file.
     *
     * @param path       The file path to save the PDF.
     * @param fileName   The name for the output file.
     * @param overwrite  whether to overwrite an existing file.
     * @param pageFormat The page format.
     */
    external fun writePDF(path: String, fileName: String, overwrite: Boolean, pageFormat: Int): String?

    /**
     * Writes a trace message with a specific trace level.
     *
     * @param traceLevel The trace level of the message.
     * @param message    The trace message.
     */
    external fun writeTrace(traceLevel: Int, message: String)

    /**
     * Gets the filename of the logger.
     *
     * @return The filename of the logger.
     */
    external fun loggerFilename(): String

    /**
     * Sets the log level for the Dalrerex library.
     *
     * @param level Log level.
     */
    external fun setLogLevel(level: Int)

    /**
     * Deletes temporary files.
     *
     * @param bTrace Whether to include trace files.
     * @return True if successful, false otherwise.
     */
    external fun deleteTempFiles(bTrace: Boolean): Boolean

    /**
     * Writes a specific page of the processed document to an image file.
     *
     * @param page     The page index to be written.
     * @param filepath The file path to save the image.
     * @param mode     The output mode.
     */
    external fun writeImage(page: Int, filepath: String, mode: Int): String?

    /**
     * Gets the byte data of a specific page of the processed document as a bitmap.
     *
     * @param page The page index.
     * @param size The image size.
     * @return The byte data of the page as a bitmap.
     */
    external fun getImage(page: Int, size: Int): ByteArray?

    /**
     * Loads the license data: the native side calls back License.setLicense.
     *
     * @param license The License object to fill.
     * @return True if license data was delivered.
     */
    external fun getLicense(license: License): Boolean

    /**
     * Disables license options.
     *
     * @param mask The option bits to clear.
     * @return True if successful, false otherwise.
     */
    external fun disableLicenseOption(mask: Int): Boolean

    internal enum class enError {
        // Ordinals follow declaration order, with NoError as 0 and ConnectedData as 23. Inserting
        // or reordering entries shifts every later ordinal.
        NoError, FileIo, TechnicalOnly, BufferOverflow, DataNotFound, DataDuplicate, NullPointer, DataNotValid, ParameterError, NoChanges, NoMoreMemory, CryptoError, PasswordNotValid, ErrorLogin, DeviceNotFound, NoDeviceFound, VolltextDBNoData, PathNotFound, CreatePublicFolderNew, RepairAction, UserAbort, NewDBFormat, WarningToAppcenter, ConnectedData
    }
}
