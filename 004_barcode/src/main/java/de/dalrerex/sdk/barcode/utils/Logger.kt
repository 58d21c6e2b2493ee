package de.dalrerex.sdk.barcode.utils

import android.util.Log

internal object Logger {

    // Only errors are written to the log; the other levels produce no output.

    internal fun verbose(message: String) {
    }

    internal fun debug(message: String) {
    }

    internal fun info(message: String) {
    }

    internal fun warning(message: String) {
    }

    /**
     * Always returns false, so a failure path can return its result directly.
     */
    internal fun error(message: String): Boolean {
        // Every message uses the tag "DalrerexSDK".
        Log.e("DalrerexSDK", message)
        return false
    }

    internal fun assert(message: String) {
    }

    /**
     * Enum für alle vorhandenen Tracelevel.
     * @param level: Der numerische Wert des Tracelevels.
     */
    enum class TraceLevel(val level: Int) {
        /**
         * Levels are not in declaration order: TWAINSCANNEN 1111 precedes BUG_TRACE 100. Compare
         * by level, never by ordinal.
         */
        TRACELEVEL_FATAL_ERROR(1),
        TRACELEVEL_EVENTLOG_ERROR(2),
        TRACELEVEL_ERROR(3),
        TRACELEVEL_ERROR_ERWARTET(4),
        TRACELEVEL_SEND_TO_APPCENTER(10),
        TRACELEVEL_WARNING(11),
        TRACELEVEL_WORKAROUND(12),
        TRACELEVEL_EVENTLOG_WARNING(13),
        TRACELEVEL_PROGRAMM_LEVEL_1(21),
        TRACELEVEL_PROGRAMM_LEVEL_2(31),
        TRACELEVEL_EVENTLOG_INFO(33),
        TRACELEVEL_PROGRAMM_LEVEL_MAX(41),
        TRACELEVEL_EVENTLOG_DEFAULT(47),
        TRACELEVEL_NO_TIMESTAMP(55),
        TRACELEVEL_ONLY_PERFORMANCE(77),
        TRACELEVEL_PERFORMANCE(88),
        TRACELEVEL_TWAINSCANNEN(1111),
        TRACELEVEL_BUG_TRACE(100),
        TRACELEVEL_DUMP_IMAGE_FILES(22222),
        TRACELEVEL_DUMP_OBJECTS(33333)
    }

}
