package CyvaBex.barcode

import de.dalrerex.sdk.ui.FilterFragment

/** Coroutine body that calls loadImage2(false) on the owner's subsample image view, if there is one. */
class ResetSubsampleTask(val owner: FilterFragment) {
    fun run() {
        // Does nothing when binding or its subsample view is null.
        owner.binding?.imageView?.loadImage(false)
    }
}
