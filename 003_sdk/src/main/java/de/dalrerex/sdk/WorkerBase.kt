package de.dalrerex.sdk

/**
 * WorkerBase Class
 */
class WorkerBase {

    enum class ThreadShouldState {
        SHOULD_WAITING, SHOULD_RUNNING, SHOULD_STOP, SHOULD_PAUSE
    }

    /**
     * The field is volatile so that a request written on one thread is seen by the thread polling
     * it.
     */
    @Volatile
    var mShouldState = ThreadShouldState.SHOULD_WAITING

    @Volatile
    var mIsRunning = false

    var lastError: String = ""
        private set


    enum class ThreadRunningState {
        WAITING, RUNNING, STOPPED, PAUSE
    }

    /**
     * Requests the thread to stop.
     */
    fun requestStop() {
        mShouldState = ThreadShouldState.SHOULD_STOP
    }

    /**
     * Requests the thread to pause.
     */
    fun requestPause() {
        mShouldState = ThreadShouldState.SHOULD_PAUSE
    }


    /**
     * Requests the thread to continue.
     */
    fun requestContinue() {
        mShouldState = ThreadShouldState.SHOULD_RUNNING
    }

    /**
     * Gets the running state of the thread.
     *
     * @return The running state.
     */
    fun runningState(): ThreadRunningState {
        // This only returns RUNNING or STOPPED; WAITING and PAUSE are never reported.
        return if (mIsRunning) ThreadRunningState.RUNNING else ThreadRunningState.STOPPED
    }

    /**
     * Checks if the thread should abort the current action.
     *
     * @return True if the thread should abort, false otherwise.
     */
    fun shouldAbortAkt(): Boolean {
        // A pause request also counts as abort, so the current action ends in both cases.
        return mShouldState == ThreadShouldState.SHOULD_STOP || mShouldState == ThreadShouldState.SHOULD_PAUSE
    }

    /**
     * Stops the thread. Only call if it is definitely necessary.
     *
     * @param nMaxRetries The number of times the thread should be checked before it is stopped (100ms sleep)
     * @return True if the thread is successfully stopped, false otherwise.
     */
    @Throws(InterruptedException::class)
    fun stop(nMaxRetries: Int = 20): Boolean {
        var nRetrys = nMaxRetries
        mShouldState = ThreadShouldState.SHOULD_STOP
        // Because of the pre-decrement, the default of 20 allows at most 19 sleeps, about 1.9 s. A
        // value of 1 or less never sleeps.
        while (mIsRunning && --nRetrys > 0) {
            Thread.sleep(100)
        }
        // On timeout SHOULD_STOP stays set, so the worker still sees the stop request.
        if (mIsRunning) {
            return false
        }
        // The state is reset to waiting only after the worker has cleared mIsRunning.
        mShouldState = ThreadShouldState.SHOULD_WAITING
        return !mIsRunning
    }

}
