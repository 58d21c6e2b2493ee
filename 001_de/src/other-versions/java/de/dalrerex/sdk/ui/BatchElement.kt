/*
 * Bundles a camera ImageProxy with its capture height and width, plus a page integer starting at
 * 0.
 */
package de.dalrerex.sdk.ui

import androidx.camera.core.ImageProxy

/**
 * Height comes before width in the constructor's parameter order.
 */
internal class BatchElement(
    internal var cameraPixelBuffer : ImageProxy,
    internal var captureHeight : Int,
    internal var captureWidth : Int
) {
    internal var aktPage : Int = 0
}
