package CyvaBex.barcode

import de.dalrerex.sdk.ui.ImageBatchWorker

import kotlinx.coroutines.delay

// Waits while both batch and raute elements are pending
suspend fun BatchPollLoop() {
    if (!ImageBatchWorker.started) return
    // Returns as soon as either list is empty, checking every 100 ms.
    while (ImageBatchWorker.mBatchElements.size > 0 && ImageBatchWorker.mRautenElements.size > 0) {
        delay(100)
    }
}
