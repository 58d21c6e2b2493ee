/*
 * Declares native writeTrace; calling it without its native implementation loaded throws
 * UnsatisfiedLinkError.
 */
package de.dalrerex.sdk.barcode.utils

internal object LibHelper {
    external fun writeTrace(traceLevel: Int, message: String)
}
