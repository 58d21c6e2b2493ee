package CyvaBex.scanjobs

import de.dalrerex.sdk.ui.ScanFragment

class CaptureContinuation(
    val owner: ScanFragment,
) {
    @JvmField var pageIndex: Int = 0
    @JvmField var retries: Int = 0
    @JvmField var result: Any? = null
    @JvmField var resumeFlags: Int = 0
    @JvmField var scanFragment: ScanFragment? = null

    /**
     * Stores the resumed result and sets the top bit of resumeFlags. It then re-enters
     * waitForFocusAndAE on the owner.
     */
    suspend fun invokeSuspend(resultParam: Result<Any?>): Any? {
        result = resultParam
        resumeFlags = resumeFlags or Int.MIN_VALUE
        return owner.waitForFocusAndAE()
    }
}
