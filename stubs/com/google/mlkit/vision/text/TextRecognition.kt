/*
 * Stand-in for ML Kit text recognition (its recognizer runs on Android only): hands the picture on
 * to Debian's tesseract (the `tesseract` command, TSV output, German and English) and gives its
 * words as ML Kit's Text, through a real gms Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors
import javax.imageio.ImageIO

interface TextRecognizerOptionsInterface

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image) }

    private fun recognize(image: InputImage): Text {
        val bitmap = image.bitmapInternal ?: throw IllegalArgumentException("no picture")
        val picture = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            picture.setRGB(0, y, bitmap.width, 1, row, 0, bitmap.width)
        }
        val file = File.createTempFile("ocr", ".png")
        try {
            ImageIO.write(picture, "png", file)
            val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "deu+eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed (exit ${process.exitValue()})")
            return parse(tsv)
        } finally {
            file.delete()
        }
    }

    /** TSV columns: level page block par line word left top width height conf text; words are level 5. */
    private fun parse(tsv: List<String>): Text {
        val blocks = linkedMapOf<String, LinkedHashMap<String, MutableList<Text.Element>>>()
        for (row in tsv.drop(1).map { it.split('\t') }) {
            if (row.size < 12 || row[0] != "5" || row[11].isBlank()) continue
            val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
            blocks.getOrPut(row[2]) { linkedMapOf() }.getOrPut("${row[3]}.${row[4]}") { mutableListOf() }
                .add(Text.Element(row[11], Rect(left, top, left + width, top + height)))
        }
        return Text(blocks.values.map { lines -> Text.TextBlock(lines.values.map { Text.Line(it) }) })
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "text-recognition").apply { isDaemon = true } }
    }
}
