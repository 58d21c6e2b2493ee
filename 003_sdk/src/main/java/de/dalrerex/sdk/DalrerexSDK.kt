package de.dalrerex.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Dalrerex SDK
 */
@SuppressLint("StaticFieldLeak")
object DalrerexSDK {
    /**
     * Lateinit: reading context before initSDK has run throws
     * UninitializedPropertyAccessException, and appDataPath depends on it.
     */
    lateinit var context: Application
    internal lateinit var currentActivity: Activity

    /**
     * This function must be called at the start of the application.
     *
     * @param context pass ApplicationContext
     * @param licenseKey the licensekey
     * @return true, if successful
     */
    @JvmStatic
    fun initSDK(context: Application, licenseKey: String): Boolean {
        // Must be assigned before the native init and the asset copies, since both read the
        // context.
        this.context = context
        // The assets are extracted only when native init succeeds; on false nothing is copied. The
        // last argument reaches the native side as its version parameter.
        if (LibHelper.initSDK(licenseKey, this.context.filesDir.getPath(), this.context.packageName,
                1518)) {
            // Both copies run asynchronously on the IO dispatcher, so initSDK returns true before
            // the files may exist.
            setupClipingModel()
            setupBICMatcher()
            return true
        }
        return false
    }

    /**
     * Returns the SDK version
     *
     * @return the SDK version
     */
    @JvmStatic
    fun version(): Int {
        return LibHelper.version()
    }

    /**
     * @return The message of the last error.
     */
    @JvmStatic
    fun getLastError(): String {
        return LibHelper.getLastError()
    }

    /**
     * deletes temporary files
     *
     * @param deleteTraceFileContent true, also delete trace files
     * @return true, if successful
     */
    @JvmStatic
    fun deleteTempFiles(deleteTraceFileContent: Boolean): Boolean {
        return LibHelper.deleteTempFiles(deleteTraceFileContent)
    }

    /**
     * Should only be set from within the library.
     *
     * @param errorId The error id.
     * @param lastError The error message.
     * @return true, if successful
     */
    internal fun setLastError(errorId: Int, lastError: String): Boolean {
        return LibHelper.setLastError(errorId, lastError)
    }

    private fun setupBICMatcher() = CoroutineScope(Dispatchers.IO).launch {
        try {
            val filepath: String = "$appDataPath/Matcher.Dat"
            val file = File(filepath)
            // An existing copy is never replaced, so a changed asset only takes effect once the
            // old file is deleted.
            if (!file.exists()) {
                val am = context.assets
                val instream = am.open("Matcher.Dat")
                val outstream = FileOutputStream(filepath)
                try {
                    val buffer = ByteArray(1024)
                    var read: Int
                    // Only `read` bytes are written because the last chunk can be short. For
                    // example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
                    while (instream.read(buffer).also { read = it } != -1) {
                        outstream.write(buffer, 0, read)
                    }
                    outstream.flush()
                } catch (ex: IOException) {
                    // A partial copy would be taken as present next time.
                    file.delete()
                    throw ex
                } finally {
                    outstream.close()
                    instream.close()
                }
            }
        } catch (ex: IOException) {
            // The error is only logged. initSDK has already returned and does not see it.
            Logger.error("Failed to extract BIC matcher file IOException: " + ex.message)
        }
    }

    private fun setupClipingModel(): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            try {
                val filepath: String = "$appDataPath/model.tflite"
                val file = File(filepath)
                if (!file.exists()) {
                    val am = context.assets
                    val instream = am.open("model.tflite")
                    val outstream = FileOutputStream(filepath)
                    try {
                        val buffer = ByteArray(1024)
                        var read: Int
                        while (instream.read(buffer).also { read = it } != -1) {
                            outstream.write(buffer, 0, read)
                        }
                        outstream.flush()
                    } catch (ex: IOException) {
                        // A partial copy would be taken as present next time.
                        file.delete()
                        throw ex
                    } finally {
                        outstream.close()
                        instream.close()
                    }
                }
                // This is reached after a copy or when the file already exists. It is skipped when
                // an IOException occurs.
                LibHelper.setClipingModelPath(filepath)
            } catch (ex: IOException) {
                Logger.error("Failed to extract tensorflow model IOException: " + ex.message)
            }
        }
    }

    /**
     * @return the data path of the SDK inside the app's files directory.
     */
    internal val appDataPath: String
        internal get() {
            // This is the filesDir path followed by "/Dalrerex".
            return context.filesDir.toString() + "/Dalrerex"
        }
}
