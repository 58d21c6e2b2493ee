/*
 * Holds a requested state and a running flag as volatile fields so that other threads see writes
 * at once. The request methods only overwrite the requested state, and shouldAbortAkt reports
 * whether a stop or pause is wanted. stop blocks the caller until mIsRunning clears or its retries
 * run out.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
open class WorkerBase {
    @Keep
    enum class ThreadShouldState {
        SHOULD_WAITING, SHOULD_RUNNING, SHOULD_STOP, SHOULD_PAUSE
    }

    @Keep
    enum class ThreadRunningState {
        WAITING, RUNNING, STOPPED, PAUSE
    }


    @Volatile
    var mShouldState: ThreadShouldState = ThreadShouldState.SHOULD_WAITING

    @Volatile
    var mIsRunning: Boolean = false

    private var mLastError: String = ""

    fun getLastError(): String {
        return mLastError
    }

    fun requestStop() {
        mShouldState = ThreadShouldState.SHOULD_STOP
    }

    fun requestPause() {
        mShouldState = ThreadShouldState.SHOULD_PAUSE
    }

    fun requestContinue() {
        mShouldState = ThreadShouldState.SHOULD_RUNNING
    }

    fun runningState(): ThreadRunningState {
        // Only RUNNING or STOPPED come back, derived from the flag; a requested pause is not
        // reflected.
        return if (mIsRunning) ThreadRunningState.RUNNING else ThreadRunningState.STOPPED
    }

    fun shouldAbortAkt(): Boolean {
        return (mShouldState == ThreadShouldState.SHOULD_STOP || mShouldState == ThreadShouldState.SHOULD_PAUSE)
    }

    /**
     * The pre-decrement means the default 20 gives at most 19 sleeps, about 1.9 s, and a value of
     * 1 or less gives no wait at all. On timeout it returns false and leaves SHOULD_STOP in place.
     * On success it resets to SHOULD_WAITING.
     */
    fun stop(nMaxRetries: Int = 20): Boolean {
        var maxRetries = nMaxRetries
        // request the stop and poll every 100 ms until the worker is no longer running
        mShouldState = ThreadShouldState.SHOULD_STOP
        while (mIsRunning && --maxRetries > 0) {
            Thread.sleep(100)
        }

        if (mIsRunning) {
            return false
        }

        mShouldState = ThreadShouldState.SHOULD_WAITING;

        return !mIsRunning
    }
}
