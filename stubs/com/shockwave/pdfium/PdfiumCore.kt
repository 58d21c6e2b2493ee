/*
 * Stand-in for PdfiumAndroid's PdfiumCore (its natives are built for Android only): opens PDFs
 * and renders their pages with Apache PDFBox.
 */
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import com.shockwave.pdfium.util.Size
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage

/**
 * Opens a PDF from bytes with Apache PDFBox and renders its pages into Android bitmaps, sizing
 * them by the device's density.
 */
class PdfiumCore(context: Context) {
    private val densityDpi = context.resources.displayMetrics.densityDpi

    @Throws(java.io.IOException::class)
    fun newDocument(data: ByteArray, password: String?): PdfDocument = try {
        PdfDocument(Loader.loadPDF(data, password ?: ""))
    } catch (e: InvalidPasswordException) {
        throw PdfPasswordException(e.message)
    }

    fun getPageCount(doc: PdfDocument): Int = doc.document.numberOfPages

    /**
     * This stub returns the page index itself, unlike PdfiumAndroid, where openPage returns a
     * native page pointer.
     */
    fun openPage(doc: PdfDocument, pageIndex: Int): Long {
        doc.document.getPage(pageIndex)
        return pageIndex.toLong()
    }

    /** The page's size in pixels at the device's density. */
    fun getPageSize(doc: PdfDocument, index: Int): Size {
        val box = doc.document.getPage(index).cropBox
        return Size((box.width * densityDpi / 72).toInt(), (box.height * densityDpi / 72).toInt())
    }

    fun renderPageBitmap(doc: PdfDocument, bitmap: Bitmap, pageIndex: Int, startX: Int, startY: Int, drawSizeX: Int, drawSizeY: Int) {
        val box = doc.document.getPage(pageIndex).cropBox
        val image = BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.background = Color.WHITE
        g.clearRect(0, 0, drawSizeX, drawSizeY)
        g.transform(AffineTransform.getScaleInstance(drawSizeX / box.width.toDouble(), drawSizeY / box.height.toDouble()))
        PDFRenderer(doc.document).renderPageToGraphics(pageIndex, g)
        g.dispose()
        val w = minOf(drawSizeX, bitmap.width - startX)
        val h = minOf(drawSizeY, bitmap.height - startY)
        if (w <= 0 || h <= 0) return
        val pixels = image.getRGB(0, 0, w, h, null, 0, w)
        bitmap.setPixels(pixels.map { it or (0xff shl 24) }.toIntArray(), 0, w, startX, startY, w, h)
    }

    fun closeDocument(doc: PdfDocument) {
        doc.document.close()
    }
}
