package de.dalrerex.sdk.dataextraction

import androidx.annotation.Keep

/**
 * Class representing a single OCR item.
 */
@Keep
internal class WorkerOCRItem(var page: Int, var bytes: ByteArray)
