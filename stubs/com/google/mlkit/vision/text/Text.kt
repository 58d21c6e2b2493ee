/*
 * Stand-in for ML Kit text recognition (its recognizer runs on Android only): the recognised text
 * as blocks of lines of words (elements) with their boxes in the picture's pixels.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}
