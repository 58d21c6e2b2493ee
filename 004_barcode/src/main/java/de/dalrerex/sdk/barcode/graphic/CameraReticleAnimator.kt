package de.dalrerex.sdk.barcode.graphic

import android.animation.ValueAnimator

/**
 * Runs the ripple of the detection frame: a ring that grows out of the frame and fades, over and
 * over, redrawing the overlay at each step.
 */
class CameraReticleAnimator(private val overlay: GraphicOverlay) {
    /** 0 when the ripple starts at the frame, 1 when it has faded out. */
    var progress = 0f
        private set

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1500L
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            progress = it.animatedValue as Float
            overlay.postInvalidate()
        }
    }

    fun start() {
        if (!animator.isStarted) animator.start()
    }

    fun cancel() {
        animator.cancel()
        progress = 0f
    }
}
