/*
 * Runs a single background thread that turns queued camera frames into saved JPEG images, one
 * frame at a time. Callers queue a frame with addNewElement and its crop quads with
 * addNewRauteArrayElement. The worker pairs the two list heads by position, loads the frame, cuts
 * the quads out and converts the result. Every failure adds to a shared error counter, which
 * callers read after awaiting waitTillFinishedAsync and clear with resetErrorCount. init must run
 * once before anything is queued, because it creates both lists and starts the thread.
 */
package de.dalrerex.sdk.ui

import CyvaBex.barcode.CameraFrame
import CyvaBex.barcode.CropQuad
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Semaphore
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

//***********************************************************************************************
//*** Batch Worker
//***********************************************************************************************

object WorkerBatch : WorkerBase()
{
    //*******************************************************************************************
    //*** Private vars
    //*******************************************************************************************

    internal lateinit var mBatchElements : MutableList<CameraFrame>
    /**
     * Holds one quad array per queued frame; index 0 here belongs to index 0 of mBatchElements, so
     * both lists must be filled in the same order.
     */
    internal lateinit var mRautenElements : MutableList<Array<CropQuad>>

    /**
     * Has a single permit and is held for one whole loop iteration, from taking the list heads to
     * removing them.
     */
    private val mBatchLock = Semaphore(1)
    /**
     * Keeps adding up over all processed frames until resetErrorCount sets it back to zero; one
     * frame can add more than one.
     */
    private var mBatchScanError = 0 //Error Counter

    internal var mInitDone = false

    //*******************************************************************************************
    //*** Initialisation of the worker task
    //*******************************************************************************************

    @Synchronized
    internal fun init()
    {
        // A repeated call returns here, so the lists are not replaced and no second worker thread
        // starts; @Synchronized keeps two concurrent first calls from both getting past this
        // check.
        if (mInitDone)
        {
            return
        }

        // Synchronized lists: callers add while the worker reads and removes the heads.
        mBatchElements = Collections.synchronizedList(ArrayList<CameraFrame>())
        mRautenElements = Collections.synchronizedList(ArrayList<Array<CropQuad>>())

        // The thread runs doWork until the inherited mShouldState becomes SHOULD_STOP.
        Thread { doWork() }.start() //Started im Hintergrund
        mInitDone = true
    }

    //*******************************************************************************************
    //*** Adds a new element for the batch processing
    //*******************************************************************************************

    internal fun addNewElement(element: CameraFrame)
    {
        // The frame waits in the queue until a quad array is also queued for it.
        mBatchElements.add(element)
    }

    //*******************************************************************************************
    //*** Adds a new array of CutRaute
    //*******************************************************************************************

    internal fun addNewRauteArrayElement(rauten: Array<CropQuad>)
    {
        // Paired with the frame at the same queue position, not with the frame added most
        // recently.
        mRautenElements.add(rauten)
    }

    //*******************************************************************************************
    //*** Main Worker Process
    //*******************************************************************************************

    private fun doWork()
    {
        // mIsRunning comes from WorkerBase; if it is already set, this call returns and leaves the
        // running loop alone.
        if (mIsRunning)
        {
            return
        }

        mIsRunning = true

        // Each pass handles at most one frame and then sleeps 100 ms, so the stop request is seen
        // within about one frame plus 100 ms.
        while (mShouldState != ThreadShouldState.SHOULD_STOP)
        {
            try
            {
                mBatchLock.acquire() //Begin sinchronized

                if (mBatchElements.size != 0) //Elements to process?
                {

                    // With frames queued but no quad array yet, the pass does nothing and the
                    // frame is tried again on the next pass.
                    if (mRautenElements.size != 0)
                    {
                        val element = mBatchElements[0]
                        val rauten = mRautenElements[0]

                        //*****************************************************************
                        //*** Process Tasks
                        //*****************************************************************

                        try
                        {
                            // A landscape frame, for example 1920 wide and 1080 high, is loaded
                            // rotated; a square or portrait frame is not.
                            val rotate90 = element.width > element.height
                            val buffer : ByteBuffer = element.cameraPixelBuffer.planes[0].buffer
                            // The whole remaining content of plane 0 is copied into a new byte
                            // array before loading, so the camera buffer can be closed right
                            // after.
                            val byteCount = buffer.remaining()

                            //Org Image allocation
                            val rcLoadImage : Boolean = LibHelper.imageLoadOrgJPEGCamera(ByteArray(byteCount).also { buffer.get(it) }, rotate90)
                            element.cameraPixelBuffer.close()

                            if (!rcLoadImage)
                            {
                                // A failed load skips clipping, cutting and conversion for this
                                // frame.
                                mBatchScanError++
                            }
                            else
                            {
                                //Calculate Cliping
                                ImageManager.updateCliping()

                                //Cut of the Image
                                if (!ImageManager.cutPreviewRectangles(rauten))
                                {
                                    // The quads of this frame are cut from the image loaded just
                                    // above, using the clipping computed right before.
                                    mBatchScanError++
                                }
                                else
                                {
                                    //Create the JPEG Image for Saving
                                    if (!LibHelper.imageConvert(ImageManager.defaultFilterIndex))
                                    {
                                        // Conversion uses the default filter index, not one chosen
                                        // per frame.
                                        mBatchScanError++
                                    }
                                }
                            }
                        }
                        catch (ex: Exception)
                        {
                            // The frame is still removed below, so one bad frame does not block
                            // the queue.
                            Logger.error("WorkerBatch Place 1 Exception: " + ex.message)
                            mBatchScanError++
                        }

                        //** Remove it from the list
                        try
                        {
                            // Runs after both success and failure; remove takes out the first
                            // equal entry, which is the head read above.
                            mBatchElements.remove(element)
                            mRautenElements.remove(rauten)
                        }
                        catch (ex: Exception)
                        {
                            Logger.error("WorkerBatch Place 2 Exception: " + ex.message)
                            mBatchScanError++
                        }
                    }
                }
            }
            catch (ex: Exception)
            {
                Logger.error("WorkerBatch Place 3 Exception: " + ex.message)
                mBatchScanError++
            }
            finally
            {
                // Released on every path, including after an exception inside the iteration.
                mBatchLock.release()
            }

            //End sinchronized

            Thread.sleep(100)
        }

        mIsRunning = false

        return
    }

    //*******************************************************************************************
    //*** Wait for End of Batch Loop: Suspend Coroutines
    //*******************************************************************************************

    internal fun waitTillFinishedAsync(): Deferred<Unit>
    {
        return GlobalScope.async {
            // Returns as soon as either list is empty; for example, 2 queued frames with no quad
            // arrays end the wait at once. It checks every 100 ms and does not stop the worker.
            while (mBatchElements.size > 0 && mRautenElements.size > 0)
            {
                delay(100)
            }
        }
    }

    //*******************************************************************************************
    //*** Returns tha Error Count
    //*******************************************************************************************

    internal fun getErrorCount() : Int
    {
        return mBatchScanError
    }

    //*******************************************************************************************
    //*** Has the Batch an Error
    //*******************************************************************************************

    internal fun hasError(): Boolean
    {
        return mBatchScanError > 0
    }

    //*******************************************************************************************
    //*** Resets the Error Counter
    //*******************************************************************************************

    internal fun resetErrorCount()
    {
        mBatchScanError = 0
    }
}
