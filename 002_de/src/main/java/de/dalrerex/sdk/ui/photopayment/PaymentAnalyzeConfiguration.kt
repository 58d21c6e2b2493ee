/*
 * Keeps the payment-analysis switches as bits of one unsigned flag word. After every change, it
 * builds an analysis configuration in the data-extraction module through reflection and hands it
 * to that module's reader singleton. Each Boolean property reads or writes its own mask bit, and
 * its setter then calls setAnalyzeConfig to copy the current bits onto a fresh object. The
 * extraction classes are looked up by name, so when they are absent the result is a logged
 * ClassNotFoundException.
 */
package de.dalrerex.sdk.ui.photopayment

import CyvaBex.barcode.ExceptionLogger
import androidx.annotation.Keep
import de.dalrerex.sdk.ui.Logger
import java.io.Serializable

@Keep
class PaymentAnalyzeConfiguration : Serializable {

    /**
     * Bit set of enabled analyses, addressed by the mask fields below; it starts at zero, so every
     * analysis begins switched off.
     */
    internal var flags: UInt = 0u

    /**
     * Allows you to retrieve a boolean indicating whether the BIC code is analyzed.
     */
    var readBIC: Boolean
        get() {
            return (flags and maskReadBIC) != 0u
        }
        set(value) {
            // The bit is cleared before the mask is added, so the addition cannot carry into other
            // bits: from 0b1010, setting true gives 0b1010 + 0b0001 = 0b1011, and setting false
            // from 0b1011 gives 0b1010.
            flags = (flags and maskReadBIC.inv()) + (if (value) maskReadBIC else 0u)
            setAnalyzeConfig()
        }

    /**
     * Allows you to retrieve a boolean indicating whether the payment state (paid or unpaid) is analyzed.
     */
    var readPaymentState: Boolean
        get() {
            return (flags and maskReadPaymentState) != 0u
        }
        set(value) {
            flags = (flags and maskReadPaymentState.inv()) + (if (value) maskReadPaymentState else 0u)
            setAnalyzeConfig()
        }

    /**
     * Allows you to retrieve a boolean indicating whether the currency of the document is analyzed.
     */
    internal var readCurrency: Boolean
        get() {
            return (flags and maskReadCurrency) != 0u
        }
        set(value) {
            flags = (flags and maskReadCurrency.inv()) + (if (value) maskReadCurrency else 0u)
            setAnalyzeConfig()
        }

    /**
     * Allows you to retrieve a boolean indicating whether the SEPA creditor is analyzed.
     */
    var readSEPACreditor: Boolean
        get() {
            return (flags and maskReadSEPACreditor) != 0u
        }
        set(value) {
            flags = (flags and maskReadSEPACreditor.inv()) + (if (value) maskReadSEPACreditor else 0u)
            setAnalyzeConfig()
        }

    /**
     * Each mask is a distinct single bit, so the flags never overlap; another flag needs an unused
     * bit.
     */
    private var maskReadBIC: UInt = 0x1u
    private var maskReadPaymentState: UInt = 0x2u
    private var maskReadCurrency: UInt = 0x4u
    private var maskReadSEPACreditor: UInt = 0x8u

    internal var ownIBAN: String = ""

    private fun setAnalyzeConfig() {
        try {
            // A new object is built on each call, so the reader always receives the flags as they
            // stand after the latest setter, not just the one that changed.
            val analyzeClass = Class.forName("de.dalrerex.sdk.dataextraction.AnalyzeConfiguration")
            val analyzeObject = analyzeClass.getDeclaredConstructor().newInstance()

            analyzeClass.getMethod("setReadBIC", Boolean::class.javaPrimitiveType).invoke(analyzeObject, readBIC)
            analyzeClass.getMethod("setReadSEPACreditor", Boolean::class.javaPrimitiveType).invoke(analyzeObject, readSEPACreditor)
            analyzeClass.getMethod("setReadPaymentState", Boolean::class.javaPrimitiveType).invoke(analyzeObject, readPaymentState)

            val readerClass = Class.forName("de.dalrerex.sdk.dataextraction.DocumentDataReader")
            // A Kotlin object exposes its single instance as the static INSTANCE field, which is
            // why get is called with null.
            val readerObject = readerClass.getField("INSTANCE").get(null)
            val result = readerClass.getMethod("setAnalyzeConfiguration", analyzeClass).invoke(readerObject, analyzeObject)

            // A false return is logged; a null return makes the cast throw, and the general
            // Exception handler below logs it.
            if(!(result as Boolean)) {
                Logger.error("PhotoPaymentConfiguration setAnalyzeConfig failed")
            }
        } catch (e: ClassNotFoundException) {
            Logger.error("PhotoPaymentConfiguration setAnalyzeConfig: $e")
        } catch (e: NoSuchMethodException) {
            Logger.error("PhotoPaymentConfiguration setAnalyzeConfig: $e")
        } catch (e: Exception) {
            // Also catches InvocationTargetException from the invoked methods; nothing is
            // rethrown, so a property setter never fails for its caller.
            ExceptionLogger.logError("PhotoPaymentConfiguration setAnalyzeConfig: ", e, Logger)
        }
    }
}
