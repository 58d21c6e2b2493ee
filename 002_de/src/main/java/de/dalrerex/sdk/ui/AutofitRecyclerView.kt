/*
 * A RecyclerView that lays its items out in a grid whose column count follows its measured width.
 * On construction it reads a dp column width from the scanner configuration, converts it to pixels
 * and installs a one-span GridLayoutManager; each onMeasure then resets the span count.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AutofitRecyclerView : RecyclerView {

    var columnWidth = -1
    val gridLayoutManager: GridLayoutManager?

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        val cWidth =
            ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementColumnWidth
        columnWidth = Helper.dpToPx(cWidth)

        gridLayoutManager = GridLayoutManager(context, 1)
        setLayoutManager(gridLayoutManager)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        if (columnWidth > 0) {
            // With a width of 1080 px and a column width of 300 px this gives 3 spans; a view
            // narrower than one column still gets 1.
            val spanCount = maxOf(1, measuredWidth / columnWidth)
            gridLayoutManager!!.spanCount = spanCount
        }
    }
}
