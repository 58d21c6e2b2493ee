/*
 * Shows scanned barcodes in a RecyclerView, one row per item with its format name, raw value and
 * bitmap. ListAdapter diffs submitted lists with BarcodeComparator, onBindViewHolder hands the
 * item at each position to its holder, and the holder sends delete-icon clicks to the callback
 * given at construction.
 */
package de.dalrerex.sdk.barcode.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.utils.BarcodeComparator
import de.dalrerex.sdk.dalrerex_sdk_barcode.databinding.ItemScannedBarcodeBinding

internal class BarcodesAdapter(private val deleteItem: (Barcode) -> Unit) :
    ListAdapter<Barcode, BarcodesAdapter.BarcodesViewHolder>(BarcodeComparator()) {

    inner class BarcodesViewHolder(private val binding: ItemScannedBarcodeBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bindingItem(barcode: Barcode?) {
            // A null item leaves the row's views as they were, which on a recycled row is the
            // previous item's content.
            barcode?.let {
                binding.typeBarcodeItem.text = barcode.format?.name
                binding.dataBarcodeItem.text = barcode.rawValue
                binding.barcodeImageItem.setImageBitmap(barcode.bitmap)
                // The listener is set again on each bind, so a recycled row deletes the barcode it
                // now shows.
                binding.deleteIconItem.setOnClickListener {
                    deleteItem(barcode)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarcodesViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passes false for attaching because RecyclerView adds the row view to the parent itself.
        return BarcodesViewHolder(ItemScannedBarcodeBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: BarcodesViewHolder, position: Int) {
        holder.bindingItem(getItem(position))
    }


}
