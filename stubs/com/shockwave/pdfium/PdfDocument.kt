/* Stand-in for PdfiumAndroid's PdfDocument (see PdfiumCore.kt): an open PDFBox document. */
package com.shockwave.pdfium

import org.apache.pdfbox.pdmodel.PDDocument

class PdfDocument internal constructor(internal val document: PDDocument)
