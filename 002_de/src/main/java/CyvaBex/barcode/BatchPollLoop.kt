package CyvaBex.barcode

import de.dalrerex.sdk.ui.WorkerBatch

import kotlinx.coroutines.delay

// Waits while both batch and raute elements are pending
suspend fun BatchPollLoop() {
    if (!WorkerBatch.mInitDone) return
    // Returns as soon as either list is empty, checking every 100 ms.
    while (WorkerBatch.mBatchElements.size > 0 && WorkerBatch.mRautenElements.size > 0) {
        delay(100)
    }
}
