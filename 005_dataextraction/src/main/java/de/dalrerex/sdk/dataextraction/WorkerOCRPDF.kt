/*
 * Runs a background loop that takes OCR items from a queue and passes each page and its bytes to
 * TextDetector.readPage, sleeping 100 ms whenever the queue is empty. Producers enqueue with
 * addItem and poll finished(), which turns true once the loop has emptied the queue. The thread
 * starts on the first init call only.
 */
package de.dalrerex.sdk.dataextraction

import java.util.LinkedList
import java.util.Queue

internal object WorkerOCRPDF: WorkerBase() {

    private var mInitDone = false
    /**
     * Volatile so that finished(), called from other threads, sees the worker's latest value.
     */
    @Volatile private var mStarted = false
    private val mOCRItems: Queue<WorkerOCRItem> = LinkedList()

    @Synchronized
    internal fun init() {
        if (mInitDone) {
            return
        }
        Thread { doWork() }.start()
        mInitDone = true
    }

    fun addItem(item: WorkerOCRItem, setStart: Boolean = false) {
        synchronized(mOCRItems) {
            mOCRItems.add(item)
            if (setStart) {
                mStarted = true
            }
        }
    }

    fun finished(): Boolean {
        return !mStarted
    }

    private fun doWork() {
        // A second call returns at once while mIsRunning is set.
        if (mIsRunning) {
            return
        }
        mIsRunning = true
        while (mShouldState != WorkerBase.ThreadShouldState.SHOULD_STOP) {
            try {
                val item = synchronized(mOCRItems) { mOCRItems.poll() }
                if (item != null) {
                    // A failed read is only logged; the item is not queued again.
                    if (!TextDetector.readPage(item.page, item.bytes)) {
                        Logger.error("WorkerOCRPDF doWork() readPage ${item.page} failed")
                    }
                } else {
                    Thread.sleep(100)
                }
                // Recomputed after each poll, so mStarted turns false once the queue empties and
                // finished() returns true; under the queue's lock so an item added meanwhile keeps
                // it set.
                synchronized(mOCRItems) { mStarted = mOCRItems.size > 0 }
            } catch (ex: Exception) {
                Logger.error("WorkerOCRPDF doWork() Exception: ${ex.message}")
            }
        }
        mIsRunning = false
    }
}
