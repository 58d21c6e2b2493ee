package de.dalrerex.sdk.dataextraction

import androidx.annotation.Keep

/**
 * Base class for worker threads.
 */
@Keep
open class WorkerBase
{
    /**
     * Running state of the worker thread.
     */
    @Keep
    enum class ThreadRunningState
    {
        /** The worker thread is waiting for a task. */
        WAITING,
        /** The worker thread is running. */
        RUNNING,
        /** The worker thread is stopped. */
        STOPPED,
        /** The worker thread is paused. */
        PAUSE
    }

    /**
     * Running state request of the worker thread.
     * This state can be requested by the user to stop or pause the worker thread.
     * The worker thread will check this state and act accordingly.
     */
    @Keep
    enum class ThreadShouldState
    {
        /** The worker thread is waiting for a task. */
        SHOULD_WAITING,
        /** The worker thread is running. */
        SHOULD_RUNNING,
        /** The worker thread should stop. */
        SHOULD_STOP,
        /** The worker thread should pause. */
        SHOULD_PAUSE
    }

    /** The desired running state of the worker thread. */
    @Volatile
    var mShouldState = ThreadShouldState.SHOULD_WAITING

    /** The current running state of the worker thread. */
    @Volatile
    var mIsRunning = false

    /** Contains the last error message. */
    private var mLastError = ""

    /**
     * The last error message.
     * @return The last error message.
     */
    val lastError: String
        get() = mLastError

    /**
     * Stops the worker thread by setting the desired running state to SHOULD_STOP.
     */
    fun requestStop() {
        mShouldState = ThreadShouldState.SHOULD_STOP
    }

    /**
     * Pauses the worker thread by setting the desired running state to SHOULD_PAUSE.
     */
    fun requestPause() {
        mShouldState = ThreadShouldState.SHOULD_PAUSE
    }

    /**
     * Continues the worker thread by setting the desired running state to SHOULD_RUNNING.
     */
    fun requestContinue() {
        mShouldState = ThreadShouldState.SHOULD_RUNNING
    }

    /**
     * The current running state of the worker thread.
     * @return The current running state of the worker thread.
     */
    fun runningState(): ThreadRunningState {
        // Only RUNNING or STOPPED is ever reported here; WAITING and PAUSE are not derived.
        return if (mIsRunning) ThreadRunningState.RUNNING else ThreadRunningState.STOPPED
    }

    /**
     * Whether the current task should be aborted.
     * @return True if the worker thread should abort the current task, false otherwise.
     */
    fun shouldAbortAkt(): Boolean
    {
        // A pause request also aborts the current task.
        return mShouldState == ThreadShouldState.SHOULD_STOP || mShouldState == ThreadShouldState.SHOULD_PAUSE
    }

    /**
     * Stops the worker thread.
     * @param nMaxRetries The maximum number of retries to wait for the worker thread to stop.
     * @return True if the worker thread is stopped, false otherwise.
     */
    fun stop(nMaxRetries: Int = 20): Boolean
    {
        // Raise the stop request first: the worker loop only exits when it sees SHOULD_STOP.
        mShouldState = ThreadShouldState.SHOULD_STOP

        var nRetries = nMaxRetries
        // Pre-decrement means the default 20 sleeps at most 19 times, about 1.9 s; with
        // nMaxRetries of 1 or less there is no wait at all.
        while (mIsRunning && --nRetries > 0) {
            Thread.sleep(100)
        }
        if (mIsRunning) {
            // The state stays SHOULD_STOP here, so the loop still exits later on its own.
            return false
        }

        // Reset only after the loop has left, so the next start does not see a stale stop request.
        mShouldState = ThreadShouldState.SHOULD_WAITING
        return !mIsRunning
    }
}
