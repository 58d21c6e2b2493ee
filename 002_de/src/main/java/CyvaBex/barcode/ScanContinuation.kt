package CyvaBex.barcode

import de.dalrerex.sdk.ui.EditImageFragment

/** Continuation that re-enters importImageOnDemand(0, 0) on the owner when resumed. */
internal class ScanContinuation(val owner: EditImageFragment) {
    /**
     * The resumed value is ignored; import always restarts with arguments 0, 0.
     */
    suspend operator fun invoke(result: Any): Any? =
        owner.importImageOnDemand(0, 0)
}
