/*
 * A RecyclerView adapter that lists the document's pages so they can be rearranged and deleted. At
 * construction it builds one 1-based PageItem per page. Each full bind loads that page's stamp JPG
 * on a background dispatcher and posts the decoded bitmap back to the view. The delete button
 * removes the page in LibHelper first. It then drops the item, renumbers the rest and sends each
 * remaining index as a payload, so the payload bind only refreshes labels and click listeners
 * without reloading thumbnails. Bitmaps are recycled when views are recycled.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.CyvaBex.CaptureModels.ErrorLogger
import de.dalrerex.sdk.ui.CyvaBex.CaptureModels.PageClickListener
import de.dalrerex.sdk.ui.CyvaBex.CaptureModels.PageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PageReorderAdapter(clickListener: PageClickListener, allPagesDeletedListener: AllPagesDeletedHandler) :
    RecyclerView.Adapter<PageReorderAdapter.PageViewHolder>() {

    private val clickListener: PageClickListener? = clickListener
    private val allPagesDeletedListener: AllPagesDeletedHandler? = allPagesDeletedListener

    /**
     * After init and after every deletion, the item at index i has pageNumber i + 1. That number
     * is what gets passed to LibHelper and shown in the label.
     */
    val pages = ArrayList<PageItem>()

    init {
        // Read once here, so for 3 pages the list becomes PageItem(1), PageItem(2), PageItem(3).
        val numberOfPages = Document.pageCount()
        for(i in 0 until numberOfPages) {
            pages.add(PageItem(i + 1))
        }
    }

    /**
     * Reads the scanner configuration once, when the holder is created. The delete button is made
     * visible only when its flag is set, and the page number is hidden only when its flag is
     * clear; otherwise the layout's own visibility stays.
     */
    inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.imageView)
        val pageNumberText: TextView = itemView.findViewById(R.id.textViewPageNumber)
        val deleteButton: FloatingActionButton = itemView.findViewById(R.id.deleteButton)

        init {
            if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementShowDeleteButton) {
                deleteButton.visibility = View.VISIBLE
            }

            if (!ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementShowPageNumber) {
                pageNumberText.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.reorder_page_item, parent, false)
        return PageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        try {
            addClickListeners(holder, position)

            var bitmap: Bitmap? = null
            val coroutineScope = MainScope()

            // Decoding runs off the main thread. The bitmap stays null if getStampJPG or decoding
            // throws, because the exception is caught inside.
            coroutineScope.launch(Dispatchers.Default) {
                try {
                    val bytes = LibHelper.getStampJPG(pages[position].pageNumber)
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
                catch(e: Exception) {
                    ErrorLogger.logError("ReorderPageItemAdapter onBindViewHolder() getStampJPG Exception: ", e, Logger)
                }
            }.invokeOnCompletion {
                try {
                    holder.thumbnail.post {
                        // Skipped when the holder now shows another position or the list shrank.
                        if (holder.bindingAdapterPosition != position || position >= pages.size) return@post
                        holder.thumbnail.setImageBitmap(bitmap)
                        // For example, the second of five pages reads "2 / 5".
                        holder.pageNumberText.text = "" + pages[position].pageNumber + " / " + pages.size
                        // The item view is made visible only here, once the thumbnail has been
                        // set.
                        holder.itemView.visibility = View.VISIBLE
                    }
                }
                catch (e: Exception) {
                    ErrorLogger.logError("ReorderPageItemAdapter onBindViewHolder() setImageBitmap() Exception: ", e, Logger)
                }
            }

        } catch (exception: Exception) {
            ErrorLogger.logError("ReorderPageItemAdapter onBindViewHolder() Exception: ", exception, Logger)
        }
    }

    /**
     * Delete sends notifyItemChanged(index, index), so the payload is the item's new index; the
     * last payload wins. For example, deleting index 1 of 4 pages sends payloads 1 and 2, giving
     * labels "2 / 3" and "3 / 3". Listeners are rebound because they capture the old position. Any
     * other payload falls through to the full bind.
     */
    override fun onBindViewHolder(holder: PageViewHolder, position: Int, payloads: MutableList<Any>) {
        val payload = payloads.lastOrNull()

        if (payload is Int) {
            addClickListeners(holder, position)

            val p = payload
            pages[p].pageNumber = p + 1
            holder.pageNumberText.text = "" + (p + 1) + " / " + pages.size
        }
        else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    /**
     * Frees the thumbnail bitmap's memory and clears the ImageView, so the view does not keep a
     * recycled bitmap to draw.
     */
    override fun onViewRecycled(holder: PageViewHolder) {
        super.onViewRecycled(holder)
        try {
            val drawable = holder.thumbnail.drawable
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
            holder.thumbnail.setImageBitmap(null)
        }
        catch (e: Exception) {
            ErrorLogger.logError("ReorderPageItemAdapter onBindViewHolder() onViewRecycled() Exception: ", e, Logger)
        }
    }

    /**
     * Both listeners capture the position passed in at bind time. Because of this, the payload
     * bind rebinds them after a deletion shifts the items.
     */
    private fun addClickListeners(holder: PageViewHolder, position: Int) {
        try {
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnClickListener {
                try {
                    // Once an item view has forwarded a click, it is marked selected and later
                    // clicks on it return early. This adapter never clears the flag.
                    if (it.isSelected) {
                        return@setOnClickListener
                    }
                    clickListener?.onPageClick(pages[position].pageNumber)
                    it.isSelected = true
                }
                catch (e: Exception) {
                    ErrorLogger.logError("ReorderPageItemAdapter clicklistener Exception: ", e, Logger)
                }
            }

            // The delete handler is attached only when the holder made the button visible.
            if (holder.deleteButton.visibility == View.VISIBLE) {
                holder.deleteButton.setOnClickListener(null)
                holder.deleteButton.setOnClickListener {
                    try {
                        val pageNumber = pages[position].pageNumber

                        // The library removal happens first; if it fails, the list and the views
                        // are left unchanged.
                        if (!LibHelper.imageRemovePage(pageNumber)) {
                            Logger.error("ReorderPageItemAdapter deleteButton removePage " + pageNumber + " failed")
                            return@setOnClickListener
                        }

                        pages.removeAt(position)

                        // When the last page is deleted, the handler is called and no adapter
                        // notifications are sent.
                        if (pages.size == 0) {
                            allPagesDeletedListener?.handleAllPagesDeleted()
                            return@setOnClickListener
                        }

                        // Renumbers the remaining items to 1..n. For example, with pages 1–4,
                        // deleting index 1 turns the old 3 and 4 into 2 and 3.
                        pages.forEachIndexed { index, pageItem ->
                            pageItem.pageNumber = index + 1
                        }

                        notifyItemRemoved(position)

                        pages.indices.forEach { index ->
                            notifyItemChanged(index, index)
                        }
                    }
                    catch (e: Exception) {
                        ErrorLogger.logError("ReorderPageItemAdapter deleteButton clicklistener Exception: ", e, Logger)
                    }
                }
            }
        }
        catch (e: Exception) {
            ErrorLogger.logError("ReorderPageItemAdapter addClickListener() Exception: ", e, Logger)
        }
    }
}
