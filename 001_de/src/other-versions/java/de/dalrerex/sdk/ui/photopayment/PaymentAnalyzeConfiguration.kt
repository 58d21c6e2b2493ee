/*
 * Holds the payment-extraction switches as bits of one unsigned flags word, and pushes them to an
 * optional data-extraction add-on whenever a switch changes. Each Boolean property reads and
 * writes its own bit through a private mask, then calls setAnalyzeConfig. That method finds the
 * add-on classes by name and builds a fresh analysis configuration holding the BIC, SEPA-creditor
 * and payment-state values. It then hands that configuration to a new reader instance. Without the
 * add-on, only the local flags change and an error is logged.
 */
package de.dalrerex.sdk.ui.photopayment

import CyvaBex.scanjobs.ErrorLogger
import androidx.annotation.Keep
import de.dalrerex.sdk.ui.Logger
import java.io.Serializable

/**
 * Config for performing payment data extraction during document scanning.
 */
@Keep
class PaymentAnalyzeConfiguration : Serializable {
    /**
     * Value calculated to use with a bitmask, to be used for processing.
     */
    internal var flags: UInt = 0U

    /**
     * The own IBAN.
     */
    internal var ownIBAN = ""

    /**
     * Bit 0 of flags. For example, with flags 0b0101, setting readBIC to false gives 0b0101 and
     * ~0b0001 = 0b0100, and setting it to true ORs the bit back in; other bits are never touched.
     */
    private var maskReadBIC: UInt = (1u shl 0) // reading BIC from document
    var readBIC: Boolean
        get() = flags and maskReadBIC != 0U
        set(value) {
            flags = (flags and maskReadBIC.inv()) or if (value) maskReadBIC else 0U
            // The flag is stored before the add-on call, so the local value stays even when
            // setAnalyzeConfig fails.
            setAnalyzeConfig()
        }

    /**
     * Bit 1; flags starts at 0, so this stays off unless a caller turns it on.
     */
    private var maskReadPaymentState: UInt =
        (1u shl 1) // detecting payment states. Default is false!
    var readPaymentState: Boolean
        get() = flags and maskReadPaymentState != 0U
        set(value) {
            flags =
                (flags and maskReadPaymentState.inv()) or if (value) maskReadPaymentState else 0U
            setAnalyzeConfig()
        }

    private var maskReadCurrency: UInt =
        (1u shl 2) // reading currency from document
    internal var readCurrency: Boolean
        get() = flags and maskReadCurrency != 0U
        set(value) {
            flags = (flags and maskReadCurrency.inv()) or if (value) maskReadCurrency else 0U
            setAnalyzeConfig()
        }

    /**
     * Bit 3; for example, enabling it on 0b0001 gives 0b1001.
     */
    private var maskReadSEPACreditor: UInt =
        (1u shl 3) // reading SEPA creditor from document
    var readSEPACreditor: Boolean
        get() = flags and maskReadSEPACreditor != 0U
        set(value) {
            flags =
                (flags and maskReadSEPACreditor.inv()) or if (value) maskReadSEPACreditor else 0U
            setAnalyzeConfig()
        }

    /**
     * Passes the current flags to the optional data extraction add-on via reflection.
     */
    private fun setAnalyzeConfig() {
        try {
            val analyzeClass = Class.forName("de.dalrerex.sdk.dataextraction.AnalyzeConfiguration")
            val analyzeConfig = analyzeClass.getDeclaredConstructor().newInstance()
            val getMethodReadBIC =
                analyzeClass.getMethod("setReadBIC", Boolean::class.java)
            getMethodReadBIC.invoke(analyzeConfig, readBIC)
            val getMethodReadSEPACreditor =
                analyzeClass.getMethod("setReadSEPACreditor", Boolean::class.java)
            getMethodReadSEPACreditor.invoke(analyzeConfig, readSEPACreditor)
            val getMethodReadPaymentState =
                analyzeClass.getMethod("setReadPaymentState", Boolean::class.java)
            getMethodReadPaymentState.invoke(analyzeConfig, readPaymentState)
            val readerClass = Class.forName("de.dalrerex.sdk.dataextraction.DocumentDataReader")
            val reader = readerClass.getDeclaredConstructor().newInstance()
            val getMethodSetAnalyze =
                readerClass.getMethod("setAnalyzeConfiguration", analyzeClass)
            // The cast throws if the invoked method returns anything other than a Boolean, and
            // that lands in the generic catch below.
            val result = getMethodSetAnalyze.invoke(reader, analyzeConfig) as Boolean
            if (!result) {
                Logger.error(("PhotoPaymentConfiguration setAnalyzeConfig failed"))
            }
        } catch (e: ClassNotFoundException) {
            // Reached when the add-on classes are not on the classpath; the property setter still
            // finishes normally.
            Logger.error(("PhotoPaymentConfiguration setAnalyzeConfig: $e"))
            return
        } catch (e: NoSuchMethodException) {
            Logger.error(("PhotoPaymentConfiguration setAnalyzeConfig: $e"))
        } catch (e: Exception) {
            // Any other failure, including exceptions raised inside the invoked methods (wrapped
            // by reflection), is passed to ErrorLogger along with Logger.
            ErrorLogger.logError("PhotoPaymentConfiguration setAnalyzeConfig: ", e, Logger)
            return
        }
    }
}
