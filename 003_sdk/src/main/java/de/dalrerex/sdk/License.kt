/*
 * Keeps license data in one object: load hands it to LibHelper.getLicense, setLicense stores
 * options, expiry and customer ID, and the getters read them. All fields start at zero, so load
 * should run before hasOCRLicense or isValid are read.
 */
package de.dalrerex.sdk

import androidx.annotation.Keep
import java.util.Date

@Keep
object License {
    private var options: Int = 0
    private var customerID = 0
    private var validUntil = 0
    /**
     * The OCR option is bit 2 (value 4). For example, options 5 gives 5 and 4 = 4, so OCR is
     * licensed.
     */
    private var maskOCR = (1 shl 2)

    /**
     * This is the callback that loads the license data
     */
    private fun setLicense(options: Int, validUntil: Int, customerID: Int) {
        License.options = options
        License.customerID = customerID
        License.validUntil = validUntil
    }

    private fun validUntil(): Date {
        // validUntil holds seconds. It is widened to Long before multiplying by 1000 so the
        // millisecond value does not overflow Int.
        return Date(validUntil.toLong() * 1000)
    }

    internal val hasOCRLicense: Boolean
        get() = (this.options and this.maskOCR) != 0

    internal fun disableOCR(): Boolean {
        return LibHelper.disableLicenseOption(this.maskOCR)
    }

    internal fun load(): Boolean {
        var result = LibHelper.getLicense(this)
        if (!result)
            Logger.error("Licsene load() failed")
        return result
    }

    fun isValid(): Boolean {
        // While validUntil is still 0, the expiry is the epoch, so this returns false.
        return Date().before(validUntil())
    }
}
