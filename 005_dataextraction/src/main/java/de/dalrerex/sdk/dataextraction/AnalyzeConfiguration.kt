/*
 * Keeps analysis options as bits of one flags word beside an own IBAN, and
 * DocumentDataReader.setAnalyzeConfiguration passes both to the native analyzer. Each Boolean
 * property maps to one mask bit.
 */
package de.dalrerex.sdk.dataextraction

import androidx.annotation.Keep

@Keep
class AnalyzeConfiguration {

    internal var ownIBAN = ""

    private var maskReadBIC = 1u
    private var maskReadPaymentState = 2u
    private var maskReadSEPACreditor = 8u

    // bit flags handed to the native analyzer
    internal var flags = 0u

    var readBIC: Boolean
        get() = flags and maskReadBIC != 0u
        set(value) {
            // Clears the bit, then adds it only when true, so setting it twice never doubles it:
            // flags 3u with readBIC set to false gives 2u.
            flags = (flags and maskReadBIC.inv()) + if (value) maskReadBIC else 0u
        }

    var readPaymentState: Boolean
        get() = flags and maskReadPaymentState != 0u
        set(value) {
            flags = (flags and maskReadPaymentState.inv()) + if (value) maskReadPaymentState else 0u
        }

    var readSEPACreditor: Boolean
        get() = flags and maskReadSEPACreditor != 0u
        set(value) {
            flags = (flags and maskReadSEPACreditor.inv()) + if (value) maskReadSEPACreditor else 0u
        }
}
