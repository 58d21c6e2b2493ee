package de.dalrerex.sdk

import java.io.File

object Logger {
    /**
     * setLogLevel sends the ordinal, so the order here is the contract: DISABLE is 0 and VERBOSE
     * is 6. Do not reorder or insert entries.
     */
    enum class Level {
        DISABLE,
        ASSERT,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE
    }

    /**
     * Trace message levels. These levels must be used for the writeTrace function.
     *
     * @field NumericValue: Describes the level.
     *
     * > Programm errors with essential influence on program functionality.
     *
     * @field TRACELEVEL_FATAL_ERROR (1)
     *
     * > Programm errors which don't influence the possibility of the program to work.
     *
     * @field TRACELEVEL_EVENTLOG_ERROR (2)
     *
     * > Error which is known and won't be fixed.
     *
     * @field TRACELEVEL_ERROR (3)
     *
     * > Errors which occures, normaly it leads to an fatal or eventlogerror
     * but they are expected and its known that they occure.
     * Entry normaly helps to track the error. Can't be definitely classified.
     *
     * @field TRACELEVEL_ERROR_ERWARTET (4)
     *
     * > Producable and recoverable errors.
     *
     * @field TRACELEVEL_WARNING (11)
     *
     * > Message to print workaroundtext on errors.
     *
     * @field TRACELEVEL_WORKAROUND (12)
     *
     * > Eventlog Warnings, these messages must be sent to appcenter
     *
     * @field TRACELEVEL_EVENTLOG_WARNING (13)
     *
     * > Entry level is used for main programm updates.
     *
     * @field TRACELEVEL_PROGRAMM_LEVEL_1 (21)
     *
     * > High information value level.
     *
     * @field TRACELEVEL_PROGRAMM_LEVEL_2 (31)
     *
     * > Eventlog Info. Send to Appcenter.
     *
     * @field TRACELEVEL_EVENTLOG_INFO (33)
     *
     * > Highest information level.
     *
     * @field TRACELEVEL_PROGRAMM_LEVEL_MAX (41)
     *
     * > Eventlog Warnings, these messages must be sent to appcenter
     *
     * @field TRACELEVEL_EVENTLOG_DEFAULT (47)
     *
     * > no Time Stamp. Only in Release  for FILE only !!!!
     *
     * @field TRACELEVEL_NO_TIMESTAMP (55)
     *
     * > For FILE only (Must only be used with OFFICIAL_BUILD !!!)
     *
     * @field TRACELEVEL_ONLY_PERFORMANCE (77)
     *
     * > With timestamp (Must only be used with OFFICIAL_BUILD !!!)
     *
     * @field TRACELEVEL_PERFORMANCE (88)
     *
     * > TraceMessages during TWAIN Scanning (can be high volume).
     *
     * @field TRACELEVEL_TWAINSCANNEN (1111)
     *
     * > Possible Bug! Include Filename and  "\r\n"
     *
     * @field TRACELEVEL_BUG_TRACE (100)
     *
     * > Makes ONLY dumps jpg Files for debug, no Performance stamp
     *
     * @field TRACELEVEL_DUMP_IMAGE_FILES (22222)
     *
     * > Makes ONLY dumps of AOC, Layout, ... Files for debug, no Performance stamp
     *
     * @field TRACELEVEL_DUMP_OBJECTS(33333).
     *
     *
     */

    enum class TraceLevel(val level: Int) {
        /**
         * Only the numeric `level` is passed to writeTrace, never the ordinal, so declaration
         * order does not matter here.
         */
        TRACELEVEL_FATAL_ERROR(1),
        TRACELEVEL_EVENTLOG_ERROR(2),
        TRACELEVEL_ERROR(3),
        TRACELEVEL_ERROR_ERWARTET(4),
        /**
         * Value 10 has no entry in the documentation above.
         */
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
        /**
         * Entries are not sorted by value: 1111 comes before 100. Compare `level`, not ordinal,
         * when ranking severity.
         */
        TRACELEVEL_TWAINSCANNEN(1111),
        TRACELEVEL_BUG_TRACE(100),
        TRACELEVEL_DUMP_IMAGE_FILES(22222),
        TRACELEVEL_DUMP_OBJECTS(33333)
    }


    /**
     * Sets the log level for the Dalrerex library.
     *
     * @param level The log level.
     */
    @JvmStatic
    fun setLogLevel(level: Logger.Level) {
        // The ordinal is sent, not a TraceLevel value. For example, Level.INFO is sent as 4.
        LibHelper.setLogLevel(level.ordinal)
    }

    /**
     * Gets the log file of the Dalrerex library.
     *
     * @return The log file of the Dalrerex library.
     */
    @JvmStatic
    fun getTraceFile(): File {
        // The name comes from the native side. Constructing a File does not check that it exists.
        return File(LibHelper.loggerFilename())
    }

    /**
     * The helpers map to trace levels where a lower number is more severe: verbose 41, debug 31,
     * info 21, warning 11, error 3, assert 1.
     */
    internal fun verbose(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_MAX.level, message)
    }

    internal fun debug(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_2.level, message)
    }

    internal fun info(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_1.level, message)
    }

    internal fun warning(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_WARNING.level, message)
    }

    /**
     * This always returns false, which lets a Boolean function log and fail in a single return
     * statement.
     */
    internal fun error(message: String): Boolean {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_ERROR.level, message)
        return false
    }

    internal fun assert(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_FATAL_ERROR.level, message)
    }
}
