package de.dalrerex.sdk.barcode.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import de.dalrerex.sdk.barcode.data.Barcode

class BarcodeViewModel : ViewModel() {
    private val barcodesLiveData = MutableLiveData<MutableList<Barcode>?>()
    val barcodes: LiveData<MutableList<Barcode>?> = barcodesLiveData
    private val detectedBarcodesLiveData = MutableLiveData<MutableList<Barcode>>()
    val detectedBarcodes = detectedBarcodesLiveData as LiveData<MutableList<Barcode>>
    private val scannedBarcodesLiveData = MutableLiveData<Barcode?>()
    val scannedBarcodes: LiveData<Barcode?> = scannedBarcodesLiveData

    fun setBarcodes(list: List<Barcode>) {
        // Newest first. The list stored is a sorted mutable copy, so later removals leave the
        // caller's list untouched.
        barcodesLiveData.value = list.sortedByDescending{ it.timestamp }.toMutableList()
    }

    fun setDetectedBarcodes(detectedBarcodes: MutableList<Barcode>) {
        detectedBarcodesLiveData.value = detectedBarcodes
    }

    fun setScannedBarcodes(barcode: Barcode?) {
        scannedBarcodesLiveData.value = barcode
    }

    /**
     * Edits the held lists in place and sets the barcodes again, so their observers (the list to
     * return) see the removal.
     */
    fun removeBarcodes(barcode: Barcode) {
        barcodesLiveData.value = barcodesLiveData.value?.apply { remove(barcode) }
        detectedBarcodesLiveData.value?.remove(barcode)
    }

    /**
     * Lists are emptied in place; the barcodes are set again and the scanned value is reset to
     * null, which notifies their observers.
     */
    fun clearBarcodes() {
        barcodesLiveData.value = barcodesLiveData.value?.apply { clear() }
        detectedBarcodesLiveData.value?.clear()
        scannedBarcodesLiveData.value = null
    }
}
