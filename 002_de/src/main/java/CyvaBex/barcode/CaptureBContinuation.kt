package CyvaBex.barcode

import de.dalrerex.sdk.ui.ScanFragment

/** Continuation that re-enters waitForFocusAndAE() on the owner when resumed. */
class CaptureBContinuation(val owner: ScanFragment) {
    /**
     * The resumed value is discarded; only the owner call's result is returned.
     */
    suspend operator fun invoke(result: Any): Any? =
        owner.waitForFocusAndAE()
}
