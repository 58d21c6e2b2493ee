package de.dalrerex.sdk.ui

/** The colour mode (filter) and direction (quarter turns) of a page; the engine fills it in. */
class ColorMode {
    var mColorMode: Int = 0
    var mDirection: Int = 0
}
