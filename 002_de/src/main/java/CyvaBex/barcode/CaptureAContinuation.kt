package CyvaBex.barcode

import de.dalrerex.sdk.ui.ScanFragment

/** Continuation that re-enters checkCameraPermission() on the owner when resumed. */
class CaptureAContinuation(val owner: ScanFragment) {
    /**
     * The resumed value is ignored; only the permission check's result is returned.
     */
    suspend operator fun invoke(result: Any): Any? =
        owner.checkCameraPermission()
}
