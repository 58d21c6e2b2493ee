/*
 * Declares the document scanner configuration type, adding no members to BaseScannerConfiguration.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
@Suppress("LeakingThis")
class DocumentScannerConfiguration : BaseScannerConfiguration()
