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
     * Edits the held lists in place without setting a new value, so observers are not called.
     */
    fun removeBarcodes(barcode: Barcode) {
        barcodesLiveData.value?.remove(barcode)
        detectedBarcodesLiveData.value?.remove(barcode)
    }

    /**
     * Lists are emptied in place, but the scanned value is reset to null, which notifies its
     * observers.
     */
    fun clearBarcodes() {
        barcodesLiveData.value?.clear()
        detectedBarcodesLiveData.value?.clear()
        scannedBarcodesLiveData.value = null
    }
}
