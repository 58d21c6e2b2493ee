/*
 * Shows one thumbnail per image filter in a RecyclerView, each with a title, a progress spinner
 * and a preview image decoded in the background. The adapter keeps a single selected position:
 * binding marks the matching item selected, and a click on an unselected item reports its model to
 * the listener, clears the old selection and records the new one. Preview loading runs on
 * Dispatchers.Default and hands the bitmap to the UI thread through View.post, skipping holders
 * that were rebound in the meantime. Recycled holders have their bitmap recycled and cleared.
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.DalrerexSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class FilterThumbnailAdapter(listener: OnFilterItemClickListener, initialFilter: Int) :
    RecyclerView.Adapter<FilterThumbnailAdapter.ViewHolder>() {
    /**
     * Fixed list of seven filters; each model stores the filter's ordinal, which initialFilter and
     * getItemPosition are matched against and which the listener receives.
     */
    private val mDataSet = arrayOf(
        FilterThumbnailModel(ImageManager.EnFilter.ORIGINAL.ordinal, DalrerexSDK.context.getString(R.string.filter_original)),
        FilterThumbnailModel(ImageManager.EnFilter.ILLUSTRATION.ordinal, DalrerexSDK.context.getString(R.string.filter_illustration)),
        FilterThumbnailModel(ImageManager.EnFilter.AUTO.ordinal, DalrerexSDK.context.getString(R.string.filter_auto)),
        FilterThumbnailModel(ImageManager.EnFilter.AUTO2.ordinal, DalrerexSDK.context.getString(R.string.filter_auto2)),
        FilterThumbnailModel(ImageManager.EnFilter.TEXT.ordinal, DalrerexSDK.context.getString(R.string.filter_text)),
        FilterThumbnailModel(ImageManager.EnFilter.GRAY.ordinal, DalrerexSDK.context.getString(R.string.filter_gray)),
        FilterThumbnailModel(ImageManager.EnFilter.SW.ordinal, DalrerexSDK.context.getString(R.string.filter_sw))
    )
    private var mFilterItemClickListener: OnFilterItemClickListener? = null
    /**
     * Adapter position of the selected item; -1 means no item binds as selected.
     */
    private var mSelectedPos = -1


    init {
        mFilterItemClickListener = listener
        val currentFilterModel = mDataSet.firstOrNull { it.filter == initialFilter }
        // If initialFilter matches no entry, firstOrNull gives null and indexOf(null) returns -1,
        // since the array holds no nulls. For example, GRAY's ordinal selects index 5.
        mSelectedPos = mDataSet.indexOf(currentFilterModel)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView
        val textView: TextView
        val progressIndicator: CircularProgressIndicator

        init {
            imageView = view.findViewById(R.id.imageView)
            textView = view.findViewById(R.id.textView)
            progressIndicator = view.findViewById(R.id.progressIndicator)
            val colorConfig = ActivityDalrerex.documentScannerConfiguration.colorConfig
            // Without a configured primary color no tint is set. With one, the image background
            // takes that color while the item is selected and is transparent otherwise, so
            // selection shows as a colored background behind the thumbnail.
            colorConfig.colorPrimary?.let {
                progressIndicator.setIndicatorColor(with(Extensions) { view.context.getDalrerexColor(it) })
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(-android.R.attr.state_selected)
                )
                val colors = intArrayOf(
                    with(Extensions) { view.context.getDalrerexColor(it) },
                    ContextCompat.getColor(view.context, android.R.color.transparent)
                )
                val stateList = ColorStateList(states, colors)
                imageView.backgroundTintList = stateList
            }
        }
    }

    /**
     * Returns the index of the entry whose filter equals the given value, or -1 when none does.
     */
    internal fun getItemPosition(filter: Int): Int {
        val filterModel = mDataSet.firstOrNull { it.filter == filter }
        return mDataSet.indexOf(filterModel)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.filter_thumbnail, viewGroup, false)
        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        try {
            // Selection is re-derived on every bind, so a recycled view never keeps a stale
            // highlight.
            viewHolder.itemView.isSelected = position == mSelectedPos

            viewHolder.itemView.setOnClickListener { view ->
                try {
                    // Clicking the current selection does nothing and notifies no one.
                    if (view.isSelected) {
                        return@setOnClickListener
                    }
                    mFilterItemClickListener?.onFilterItemClick(mDataSet[viewHolder.adapterPosition])

                    val recycler = viewHolder.itemView.parent as RecyclerView

                    // The previous holder is looked up before mSelectedPos is overwritten. If it
                    // is off screen the lookup gives null, which does no harm: its next bind
                    // compares against the updated mSelectedPos and comes out unselected.
                    @Suppress("DEPRECATION")
                    recycler.findViewHolderForAdapterPosition(mSelectedPos)?.itemView?.isSelected =
                        false

                    mSelectedPos = viewHolder.adapterPosition
                    view.isSelected = true
                } catch (ex: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() click listener Exception: ${ex.message}")
                }
            }

            viewHolder.progressIndicator.show()

            viewHolder.textView.text = mDataSet[position].title
            var bmp: Bitmap? = null
            // Decoding runs off the main thread; bmp stays null if the preview lookup or decode
            // throws, and decodeFile returns null for an unreadable file.
            val loadJob = MainScope().launch(Dispatchers.Default) {
                try {
                    val srcImage = ImageManager.getFilterPreviewImage(mDataSet[position].filter)
                    bmp = BitmapFactory.decodeFile(srcImage)
                } catch (ex: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() getFilterPreviewImage Exception: ${ex.message}")

                }
            }
            // The completion handler may run on a background thread, so all view work is posted to
            // the UI thread.
            loadJob.invokeOnCompletion {
                try {
                    viewHolder.imageView.post {
                        // A late job for an earlier bind must not overwrite the rebound holder.
                        if (viewHolder.bindingAdapterPosition != position) return@post
                        viewHolder.progressIndicator.hide()
                        // A null bitmap leaves the image empty, but the spinner is still hidden.
                        viewHolder.imageView.setImageBitmap(bmp)
                        viewHolder.imageView.visibility = View.VISIBLE
                        val myAnim = AnimationUtils.loadAnimation(viewHolder.imageView.context, android.R.anim.fade_in)
                        viewHolder.imageView.startAnimation(myAnim)
                    }
                } catch (ex: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() setImageBitmap() Exception: ${ex.message}")
                }
            }
        } catch (ex: Exception) {
            Logger.error("FilterThumbnailAdapter onBindViewHolder() Exception: ${ex.message}")
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        try {
            // Frees the pixel memory of the holder's bitmap unless it is already recycled;
            // clearing the image afterwards stops the view from drawing it.
            if (holder.imageView.drawable != null && holder.imageView.drawable is BitmapDrawable && !(holder.imageView.drawable as BitmapDrawable).bitmap.isRecycled) {
                (holder.imageView.drawable as BitmapDrawable).bitmap.recycle()
            }
            holder.imageView.setImageBitmap(null)
        } catch (ex: Exception) {
            Logger.error("FilterThumbnailAdapter onBindViewHolder() onViewRecycled() Exception: ${ex.message}")
        }
    }

    /**
     * Always seven, the size of the fixed list.
     */
    override fun getItemCount() = mDataSet.size
}
