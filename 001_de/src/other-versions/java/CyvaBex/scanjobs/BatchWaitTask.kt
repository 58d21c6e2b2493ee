/*
 * Suspends, polling every 100 ms, until either BatchState element list is empty; returns
 * immediately when no batch is active.
 */
package CyvaBex.scanjobs

import de.dalrerex.sdk.ui.BatchState
import kotlinx.coroutines.delay

class BatchWaitTask() {

     suspend fun run() {

         if (!BatchState.batchActive) return

           while (BatchState.mBatchElements.size > 0 && BatchState.mRautenElements.size > 0) delay(100)
    }

}
