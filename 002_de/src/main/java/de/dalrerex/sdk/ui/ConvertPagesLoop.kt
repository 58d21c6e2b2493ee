/*
 * Applies a filter color mode to every page of the document except the one shown, on the calling
 * thread, and reports progress to a dialog on the UI thread. When the loop ends, it goes back to
 * the starting page and returns whether that navigation succeeded.
 */
package de.dalrerex.sdk.ui

import de.dalrerex.sdk.Document

internal class ConvertPagesLoop(private val fragment: FilterFragment, private val cDialog: ProgressDialog) {

    fun run(): Boolean {
        val pageCount = Document.pageCount()
        val currentPage = LibHelper.imageNAktPage()
        for (i in 1..pageCount) {
            updateProgress(cDialog, i, pageCount)
            // The current page is skipped but still counted for progress, so with 4 pages, page 2
            // still shows 50%.
            if (i == currentPage) continue
            LibHelper.imageGoToPage(i, false)
            val colorMode: Int = fragment.colorMode.let {
                if (it == -1) ImageManager.defaultFilterIndex else it
            }
            LibHelper.imageConvert(colorMode)
        }
        return LibHelper.imageGoToPage(currentPage, false)
    }

    fun updateProgress(cDialog: ProgressDialog, currentPage: Int, pageCount: Int) {
        fragment.requireActivity().runOnUiThread {
            // The division is done in Double, so page 1 of 3 gives 33 instead of the integer
            // result 0.
            val percent = currentPage.toDouble() / pageCount * 100
            cDialog.setProgress(percent.toInt())
        }
    }
}
