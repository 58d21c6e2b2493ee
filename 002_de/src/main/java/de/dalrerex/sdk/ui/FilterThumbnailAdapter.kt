/*
 * RecyclerView adapter for a fixed strip of seven filter previews, each pairing an
 * ImageManager.EnFilter ordinal with a localized title. Binding marks the row at selectedPosition,
 * shows a spinner, decodes that filter's preview file on a background dispatcher, and posts the
 * bitmap back to the row. Clicking an unselected row writes the filter into the listener's
 * fragment, launches ImageLoadCoroutine in the fragment's scope, and moves the highlight, keeping
 * selectedPosition and selectedHolder in step. Recycled rows have their bitmap recycled and
 * cleared.
 */
package de.dalrerex.sdk.ui

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.DalrerexSDK
import CyvaBex.barcode.ExceptionMessageLogger
import CyvaBex.barcode.TitledEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FilterThumbnailAdapter(
    listener: FilterFragmentRef,
    selectedFilter: Int
) : RecyclerView.Adapter<FilterThumbnailAdapter.ThumbnailViewHolder>() {
    /**
     * Array order is the adapter position order. Each entry's index is the filter ordinal sent to
     * the fragment and to the preview loader, and the titles are read once from the SDK context
     * when the adapter is built.
     */
    private val filters = arrayOf(
        TitledEntry(
            ImageManager.EnFilter.ORIGINAL.ordinal,
            DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_original)
        ),
        TitledEntry(
            ImageManager.EnFilter.ILLUSTRATION.ordinal,
            DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_illustration)
        ),
        TitledEntry(
            ImageManager.EnFilter.AUTO.ordinal,
            DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_auto)
        ),
        TitledEntry(
            ImageManager.EnFilter.AUTO2.ordinal,
            DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_auto2)
        ),
        TitledEntry(
            ImageManager.EnFilter.TEXT.ordinal,
            DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_text)
        ),
        TitledEntry(
            ImageManager.EnFilter.GRAY.ordinal,
            DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_gray)
        ),
        TitledEntry(
            ImageManager.EnFilter.SW.ordinal,
            DalrerexSDK.context.getString(R.string.dalrerex__sdk_filter_sw)
        )
    )
    private val listener: FilterFragmentRef? = listener
    /**
     * Position of the entry whose index equals selectedFilter, for example EnFilter.TEXT.ordinal
     * gives 4. If nothing matches, find returns null and indexOf returns -1, so no row starts
     * selected.
     */
    private var selectedPosition = filters.indexOf(filters.find { it.index == selectedFilter })
    /**
     * Holder whose highlight the next click must clear.
     */
    private var selectedHolder: ThumbnailViewHolder? = null

    inner class ThumbnailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.imageView)
        val label: TextView = view.findViewById(R.id.textView)
        val progressIndicator: CircularProgressIndicator =
            view.findViewById(R.id.progressIndicator)

        /**
         * Tints come from the scanner configuration at creation time. The primary color tints the
         * spinner; the secondary color and the system dark gray tint the thumbnail background by
         * selection state. A missing color leaves the layout default.
         */
        init {
            val colorConfig = ActivityDalrerex.documentScannerConfiguration.colorConfig
            colorConfig.colorPrimary?.let {
                @ColorInt val color = view.context.resolveThemeColor(it)
                progressIndicator.setIndicatorColor(
                    color
                )
            }
            colorConfig.colorSecondary?.let {
                // ColorStateList takes the first state set that matches, and each set pairs by
                // index with colors, so selected maps to checked and every other state to gray.
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(-android.R.attr.state_selected)
                )

                @ColorInt val checked = view.context.resolveThemeColor(it)
                @ColorInt val unchecked =
                    ContextCompat.getColor(view.context, android.R.color.darker_gray)
                val colors = intArrayOf(checked, unchecked)

                val colorStateList = ColorStateList(states, colors)

                thumbnail.backgroundTintList = colorStateList

            }
        }

        /**
         * Called through post on the main thread. A null bitmap still hides the spinner and leaves
         * an empty, visible image.
         */
        fun showThumbnail(filterImage: Bitmap?) {
            progressIndicator.hide()
            thumbnail.setImageBitmap(filterImage)
            thumbnail.visibility = View.VISIBLE

            val anim = AnimationUtils.loadAnimation(
                thumbnail.context,
                android.R.anim.fade_in
            )
            thumbnail.startAnimation(anim)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val v =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.dalrerex__sdk_filter_thumbnail, viewGroup, false)
        return ThumbnailViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ThumbnailViewHolder, position: Int) {
        try {
            viewHolder.itemView.apply {
                // Set on every bind because a recycled holder still carries its previous row's
                // state.
                isSelected = position == selectedPosition
            }
            // Only the first selected holder seen on bind is stored; after that, clicks replace
            // it.
            if (selectedHolder == null && viewHolder.itemView.isSelected) {
                selectedHolder = viewHolder
            }
            viewHolder.itemView.setOnClickListener {
                try {
                    // Clicking the row that is already selected does nothing.
                    if (!it.isSelected) {
                        // adapterPosition is read at click time, so it reflects where this holder
                        // sits now rather than the position captured at bind.
                        val item = filters[viewHolder.adapterPosition]
                        listener?.let { listener ->

                            val controller = listener.fragment
                            // Both fields are written before the launch, so they are already set
                            // when ImageLoadCoroutine begins.
                            controller.returnToPage = true
                            controller.colorMode = item.index
                            controller.scope.launch {
                                ImageLoadCoroutine(item.index, controller)
                            }
                        }

                        // selectedPosition keeps the choice for later binds, while selectedHolder
                        // lets the next click clear this row's highlight directly.
                        selectedHolder?.itemView?.isSelected = false
                        selectedPosition = viewHolder.adapterPosition
                        selectedHolder = viewHolder
                        it.isSelected = true
                    }
                } catch (ex: Exception) {
                    ExceptionMessageLogger.logExceptionMessage(
                        ex,
                        StringBuilder("FilterThumbnailAdapter onBindViewHolder() click listener Exception: "),
                        Logger
                    )
                }
            }
            // The spinner stays visible until showThumbnail hides it.
            viewHolder.progressIndicator.show()
            viewHolder.label.text = filters[position].title

            //show in background and in UI thread
            var filterImage: Bitmap? = null // on crash Bitmap remains null
            // The completion handler may run on the background thread, so the view update is
            // handed to the main thread with post.
            MainScope().launch(Dispatchers.Default) {
                try {
                    // The helper returns a file path. BitmapFactory.decodeFile returns null for a
                    // file it cannot decode, and that null reaches showThumbnail.
                    val filterImagePath = LibHelper.libGetFilterPreviewImage(filters[position].index)
                    filterImage = BitmapFactory.decodeFile(filterImagePath)
                } catch (ex: Exception) {
                    ExceptionMessageLogger.logExceptionMessage(
                        ex,
                        StringBuilder("FilterThumbnailAdapter onBindViewHolder() getFilterPreviewImage Exception: "),
                        Logger
                    )
                }
            }.invokeOnCompletion {
                // visualize the loaded thumbnail
                try {
                    viewHolder.thumbnail.post {
                        // A late load for an earlier bind must not overwrite the rebound holder.
                        if (viewHolder.bindingAdapterPosition != position) return@post
                        viewHolder.showThumbnail(filterImage)
                    }
                } catch (ex: Exception) { //setImageBitmap
                    ExceptionMessageLogger.logExceptionMessage(
                        ex,
                        StringBuilder("FilterThumbnailAdapter onBindViewHolder() setImageBitmap() Exception: "),
                        Logger
                    )
                }
            }
        } catch (ex: Exception) {
            ExceptionMessageLogger.logExceptionMessage(
                ex,
                StringBuilder("FilterThumbnailAdapter onBindViewHolder() Exception: "),
                Logger
            )
        }
    }

    /**
     * Returns -1 when no entry has that filter index, because firstOrNull gives null and indexOf
     * finds no null entry.
     */
    internal fun getItemPosition(filter: Int): Int {
        val filterModel = filters.firstOrNull { it.index == filter }
        return filters.indexOf(filterModel)
    }

    /**
     * Always 7, the length of the fixed filter array.
     */
    override fun getItemCount() = filters.size

    /**
     * Any bitmap still shown is recycled unless it already was, and the image is cleared so the
     * row does not hold a recycled bitmap when it is next bound.
     */
    override fun onViewRecycled(holder: ThumbnailViewHolder) {
        super.onViewRecycled(holder)
        try {
            val drawable = holder.thumbnail.drawable
            if (drawable != null && drawable is BitmapDrawable) {
                drawable.bitmap.apply { if (!isRecycled) recycle() }
            }
            holder.thumbnail.setImageBitmap(null)
        } catch (ex: Exception) {
            ExceptionMessageLogger.logExceptionMessage(
                ex,
                StringBuilder("FilterThumbnailAdapter onBindViewHolder() onViewRecycled() Exception: "),
                Logger
            )
        }
    }
}
