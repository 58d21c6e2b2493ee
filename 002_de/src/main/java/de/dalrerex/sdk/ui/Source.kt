/*
 * Lists the kinds of input source; the enum holds no data or behaviour.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
enum class Source {
    CAMERA,

    IMAGE,

    GALLERY,

    GALLERY_MULTIPLE,

    CAMERA_IMPORT
}
