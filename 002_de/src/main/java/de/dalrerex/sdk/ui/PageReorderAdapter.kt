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

import CyvaBex.barcode.ExceptionLogger
import CyvaBex.barcode.IntHolder
import CyvaBex.barcode.ReorderPagesHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Each item stands for one page of the current Document. pageNumbers holds the 1-based page number
 * that LibHelper calls expect for that item.
 */
internal class PageReorderAdapter(clickListener: ReorderPagesHelper, allPagesDeletedListener: AllPagesDeletedHandler) :
    RecyclerView.Adapter<PageReorderAdapter.PageViewHolder>() {

    private val clickListener: ReorderPagesHelper? = clickListener
    private val allPagesDeletedListener: AllPagesDeletedHandler? = allPagesDeletedListener

    inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val pageNumberView: TextView = itemView.findViewById(R.id.textViewPageNumber)
        val deleteButton: FloatingActionButton = itemView.findViewById(R.id.deleteButton)

        init {
            // Configuration is read once, when the holder is created, so later changes do not
            // reach existing holders.
            if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementShowDeleteButton) {
                deleteButton.visibility = View.VISIBLE
            }

            if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementShowPageNumber == false) {
                pageNumberView.visibility = View.GONE
            }
        }
    }

    // page numbers in display order, updated when pages are removed
    internal val pageNumbers : ArrayList<IntHolder> = ArrayList<IntHolder>()

    /**
     * Seeds 1..pageCount, e.g. 3 pages give [1, 2, 3]; an empty document gives no items.
     */
    init {
        // populate pages and keep them around
        var pages = Document.pageCount()
        for (i in 0 until pages) {
            pageNumbers.add(IntHolder(i + 1));
        }
    }

    // onPageClick() is a page-in-list onClick and notifies the click listener with the page number
    private fun onPageClick(position : Int, view : View) {
        try {
            // only handle the first click on this view
            if (!view.isSelected) {
                // The listener receives the 1-based page number, not the adapter position.
                clickListener?.onReorderPageClick(pageNumbers.get(position).value)

                view.isSelected = true
            }
        } catch(e: Exception) {
            ExceptionLogger.logError("ReorderPageItemAdapter clicklistener Exception: ", e, Logger)
        }
    }

    // onDeleteClick() is the page-in-list delete button onClick
    private fun onDeleteClick(position : Int, view : View) {
        try {
            val pageNumber = pageNumbers.get(position).value

            // The entry leaves the list only after the library removed the page, so list and
            // document stay in step; a failed removal is only logged.
            if (!LibHelper.imageRemovePage(pageNumber)) {
                Logger.error("ReorderPageItemAdapter deleteButton removePage " + pageNumber + " failed")
            } else {
                // update pageNumbers list
                pageNumbers.removeAt(position)

                // were all pages deleted?
                var pagesLeft = pageNumbers.size
                // After the last page goes, only the listener is told; no item notifications are
                // sent.
                if (pagesLeft == 0) {
                    // notify listener that no pages are left
                    allPagesDeletedListener?.onAllPagesDeleted()
                } else {
                    // renumber the remaining pages
                    for (i in 0 until pagesLeft) {
                        // Keeps numbers contiguous: deleting the second of [1, 2, 3, 4] leaves [1,
                        // 3, 4], rewritten to [1, 2, 3].
                        pageNumbers.get(i).value = i + 1
                    }

                    // Sent after pageNumbers already has the new size, which getItemCount reports.
                    notifyItemRemoved(position)

                    // refresh the shown page numbers of all items via payload
                    for (i in 0 until pagesLeft) {
                        // An Int payload routes the rebind to the three-argument onBindViewHolder,
                        // which rewrites the label without reloading the thumbnail.
                        notifyItemChanged(i, i)
                    }
                }
            }
        } catch (e : Exception) {
            ExceptionLogger.logError("ReorderPageItemAdapter deleteButton clicklistener Exception: ", e, Logger)
        }
    }

    private fun showBitmap(holder : PageViewHolder, bitmap : Bitmap?, position : Int) {
        holder.imageView.setImageBitmap(bitmap)
        // Label reads "page / total", e.g. "2 / 5".
        holder.pageNumberView.text = "${pageNumbers.get(position).value} / ${pageNumbers.size}"

        holder.itemView.visibility = View.VISIBLE
    }

    ////////////////////////////////////////////////////////////////
    // pageThumbnail/jpeg related callbacks
    //
    private fun onBitmapReady(holder : PageViewHolder, bitmap : Bitmap?, position : Int, e : Throwable?) {
        try {
            // This callback can arrive off the main thread, so the view updates are posted to the
            // UI thread.
            holder.imageView.post {
                // A late load for an earlier bind must not overwrite the rebound holder.
                if (holder.bindingAdapterPosition != position) return@post
                showBitmap(holder, bitmap, position)
            }
        } catch (e : Exception) {
            ExceptionLogger.logError("ReorderPageItemAdapter onBindViewHolder() setImageBitmap() Exception: ", e, Logger)
        }
    }

    ////////////////////////////////////////////////////////////////
    // RecyclerView.Adapter related callbacks
    // onBindViewHolder(PageViewHolder, Int, MutableList) OVERRIDE below is
    // needed for updating visual page numbers (see notifyItemChanged)
    override fun onBindViewHolder(holder: PageViewHolder, position: Int, payloads : MutableList<Any>) {
        // Only the last payload counts when several changes are coalesced into one bind.
        var payloadInt = payloads.lastOrNull()
        // An empty payload list or a non-Int payload falls through to a full bind.
        if (payloadInt is Int) {
            // Listeners are rebound because positions shift after a deletion.
            addClickListeners(holder, position)

            // we are updating visual index of page after another page deletion
            var updatedPageNumber = payloadInt + 1
            // E.g. payload 2 sets entry 2 to page 3.
            pageNumbers.get(payloadInt).value = updatedPageNumber
            holder.pageNumberView.text = "$updatedPageNumber / ${pageNumbers.size}"
        } else {
            // no page number payload, do a full bind
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(viewHolder: PageViewHolder, position: Int) {
        try {
            addClickListeners(viewHolder, position)

            // the thumbnail is decoded off the main UI thread
            var bitmap: Bitmap? = null
            val scope = MainScope()
            scope.launch(Dispatchers.Default) {
                try {
                    val stampJPG = LibHelper.getStampJPG(pageNumbers.get(position).value)

                    // If loading or decoding fails, bitmap stays null and showBitmap clears the
                    // image.
                    bitmap = BitmapFactory.decodeByteArray(stampJPG, 0, stampJPG.size)
                } catch (e: Exception) {
                    ExceptionLogger.logError("ReorderPageItemAdapter onBindViewHolder() getStampJPG Exception: ", e, Logger)
                }
            }.invokeOnCompletion {
                // Runs on success, failure and cancellation, so showBitmap always runs for the
                // item.
                onBitmapReady(viewHolder, bitmap, position, it)
            }
        } catch (e: Exception) {
            ExceptionLogger.logError("ReorderPageItemAdapter onBindViewHolder() Exception: ", e, Logger)
        }
    }

    override fun getItemCount(): Int {
        // pages may have been deleted so use updated items from
        // entire page's list
        return pageNumbers.size;
    }

    ////////////////////////////////////////////////////////////////
    // onCreateViewHolder() - PageViewHolder constructor related stuff
    // inflate individual ReorderPageItem view from XML
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PageViewHolder {
        val itemView =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.dalrerex__sdk_reorder_page_item, viewGroup, false)

        return PageViewHolder(itemView)
    }

    ////////////////////////////////////////////////////////////////
    // onViewRecycled() - Recycled after: ReorderPageItem goes off-screen and is out of view
    // tidy up memory of imageView Bitmaps that just went off the screen
    override fun onViewRecycled(holder: PageViewHolder) {
        super.onViewRecycled(holder)

        try {
            // recycled the bitmap before setting it to null, if not already recycled
            val drawable = holder.imageView.drawable
            // Already-recycled bitmaps are skipped, so recycle is not called twice.
            if (drawable is BitmapDrawable && !drawable.bitmap.isRecycled) {
                drawable.bitmap.recycle()
            }
            holder.imageView.setImageBitmap(null)
        } catch (e : Exception) {
            ExceptionLogger.logError("ReorderPageItemAdapter onBindViewHolder() onViewRecycled() Exception: ", e, Logger)
        }
    }

    // addClickListeners() - set the item and delete button click listeners
    fun addClickListeners(holder : PageViewHolder, position : Int) {
        try {
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnClickListener {
                onPageClick(position, it)
            }

            // some configurations hide delete button
            if (holder.deleteButton.visibility == View.VISIBLE) {
                holder.deleteButton.setOnClickListener(null)
                holder.deleteButton.setOnClickListener {
                    onDeleteClick(position, it)
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.logError("ReorderPageItemAdapter addClickListener() Exception: ", e, Logger)
        }
    }
}
