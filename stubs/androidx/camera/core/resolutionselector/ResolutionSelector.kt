/*
 * Stand-in for CameraX (androidx.camera.core.resolutionselector, not served): the stand-in
 * camera has one size, its picture's, so the choice is only kept. Only the members the code calls.
 */
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(val boundSize: Size?, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(val allowedResolutionMode: Int, val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var mode = PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION
        private var strategy: ResolutionStrategy? = null
        fun setAllowedResolutionMode(mode: Int) = apply { this.mode = mode }
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { this.strategy = strategy }
        fun build() = ResolutionSelector(mode, strategy)
    }

    companion object {
        const val PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION = 0
        const val PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE = 1
    }
}
