package de.dalrerex.sdk.dataextraction

import androidx.annotation.Keep
import java.util.LinkedList
import java.util.Queue

/**
 * Worker thread for OCR purposes.
 */
@Keep
internal object WorkerOCR : WorkerBase() {
    /** If true, the worker thread is initialized and ready to process items. */
    private var mInitDone = false

    /** Contains all items to be processed by the worker thread. */
    private val mOCRItems: Queue<WorkerOCRItem> = LinkedList<WorkerOCRItem>()

    /** If true, there are still items to be processed. */
    @Volatile private var mStarted = false

    /** The actual worker thread. */
    private fun doWork() {
        // Guard against running a second loop over the same shared queue.
        if (mIsRunning) {
            return
        }

        mIsRunning = true

        while (mShouldState != ThreadShouldState.SHOULD_STOP) {
            try {
                // The queue is only polled when nextOCRPageJPG returns false.
                if (!LibHelper.nextOCRPageJPG(TextDetector)) {
                    val item = synchronized(mOCRItems) { mOCRItems.poll() }

                    if (item != null) {
                        if (!TextDetector.readPage(item.page, item.bytes)) {
                            LibHelper.writeTrace(
                                Logger.TraceLevel.TRACELEVEL_ERROR.level,
                                "WorkerOCRPDF doWork() readPage " + item.page + " failed"
                            )
                        }
                    } else {
                        // Empty queue: sleep 100 ms instead of spinning.
                        Thread.sleep(100)
                    }

                    // Update the started flag, under the queue's lock so an item added meanwhile
                    // keeps it set
                    synchronized(mOCRItems) { mStarted = mOCRItems.isNotEmpty() }
                }
            } catch (e: Exception) {
                // A failing page is logged and the loop keeps running, so later pages are still
                // processed.
                LibHelper.writeTrace(
                    Logger.TraceLevel.TRACELEVEL_ERROR.level,
                    "WorkerOCR doWork Exception: " + e.message
                )
            }
        }

        // Cleared after the loop so stop() can see that the thread has exited.
        mIsRunning = false
    }

    /** Initializes the worker thread. */
    @Synchronized
    internal fun init() {
        if (mInitDone) {
            return
        }
        val thread = Thread { doWork() }
        thread.start()
        // Only the first call starts a thread; later calls return early, even after the loop has
        // ended.
        mInitDone = true
    }

    /**
     * Adds an item to the OCR queue.
     * @param item The item to be added.
     * @param setStart If true, the start flag will be set to true.
     */
    fun addItem(
        item: WorkerOCRItem,
        setStart: Boolean = false
    ) {
        synchronized(mOCRItems) {
            mOCRItems.add(item)
            // Marks work as pending, so finished() stays false until the worker empties the queue.
            if (setStart) mStarted = true
        }
    }

    /**
     * Returns true if the OCR process is finished.
     * @return True if the OCR process is finished.
     */
    fun finished(): Boolean {
        // The flag is only cleared after a poll, so this turns true once the last queued item has
        // been read.
        return !mStarted
    }
}
