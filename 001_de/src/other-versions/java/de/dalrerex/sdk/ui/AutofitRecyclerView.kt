/*
 * Shows its children as a grid whose column count follows the view's measured width. Every
 * constructor converts the configured page arrangement column width from dp to pixels and installs
 * a one-column GridLayoutManager, which onMeasure then resizes.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/*
Class Name: AutofitRecyclerView
*/

class AutofitRecyclerView : RecyclerView {
    private var layoutManager: GridLayoutManager? = null
    /**
     * Column width in pixels; zero or less skips the span recalculation and keeps the current span
     * count.
     */
    var columnWidth = -1

    constructor(context: Context) : super(context) {
        columnWidth = Helper.dpToPx(
            ActivityDalrerex.documentScannerConfiguration
                .pageEditConfig.pageArrangementColumnWidth
        )
        layoutManager = GridLayoutManager(getContext(), 1)
        setLayoutManager(layoutManager)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        columnWidth = Helper.dpToPx(
            ActivityDalrerex.documentScannerConfiguration
                .pageEditConfig.pageArrangementColumnWidth
        )
        layoutManager = GridLayoutManager(getContext(), 1)
        setLayoutManager(layoutManager)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        columnWidth = Helper.dpToPx(
            ActivityDalrerex.documentScannerConfiguration
                .pageEditConfig.pageArrangementColumnWidth
        )
        layoutManager = GridLayoutManager(getContext(), 1)
        setLayoutManager(layoutManager)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        if (columnWidth > 0) {
            // Integer division floors the count, e.g. a 1000 px width over 300 px columns gives 3;
            // max keeps one column when the view is narrower than a column.
            layoutManager!!.spanCount = max(1, getMeasuredWidth() / columnWidth)
        }
    }
}
