package de.dalrerex.sdk.barcode.utils

import androidx.recyclerview.widget.DiffUtil
import de.dalrerex.sdk.barcode.data.Barcode

/**
 * Tells the list of scanned barcodes which rows stay: a barcode is the same item when its raw
 * value and format are, and shows the same when it is equal.
 */
class BarcodeComparator : DiffUtil.ItemCallback<Barcode>() {
    override fun areItemsTheSame(oldItem: Barcode, newItem: Barcode) =
        oldItem.rawValue == newItem.rawValue && oldItem.format == newItem.format

    override fun areContentsTheSame(oldItem: Barcode, newItem: Barcode) = oldItem == newItem
}
