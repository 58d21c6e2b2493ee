/*
 * Records or clears the last error in LibHelper, passing each error as its enum ordinal plus a
 * message.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
object ErrorHandler {

    fun resetLastError(): Boolean {
        return LibHelper.setLastError(LibHelper.enError.NoError.ordinal, "")
    }

    fun setLastError(enError: LibHelper.enError, message: String): Boolean {
        return LibHelper.setLastError(enError.ordinal, message)
    }
}
