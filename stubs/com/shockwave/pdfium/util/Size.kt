/* Stand-in for PdfiumAndroid's Size (see PdfiumCore.kt). */
package com.shockwave.pdfium.util

class Size(val width: Int, val height: Int)
