/* Stand-in for PdfiumAndroid's PdfPasswordException (see PdfiumCore.kt). */
package com.shockwave.pdfium

import java.io.IOException

class PdfPasswordException(message: String?) : IOException(message)
