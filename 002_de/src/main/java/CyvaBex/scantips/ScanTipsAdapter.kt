/*
 * Binds a fixed list of items to rows of a RecyclerView. Each row is inflated from the scan tips
 * item layout, and its icon, title and subtitle are filled from the item at that row's position.
 */
package CyvaBex.scantips

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dalrerex.sdk.ui.DalrerexListItem
import de.dalrerex.sdk.ui.R

class ScanTipsAdapter(val items: List<DalrerexListItem>) :
    RecyclerView.Adapter<ScanTipsAdapter.ScanTipsViewHolder>() {


    class ScanTipsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder, so binding a row only sets their content.
         */
        val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        val title: TextView = itemView.findViewById(R.id.titleTextView)
        val subtitle: TextView = itemView.findViewById(R.id.subtitleTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanTipsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dalrerex__sdk_scan_tips_item, parent, false)
        return ScanTipsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScanTipsViewHolder, position: Int) {
        // The RecyclerView only asks for positions below getItemCount, so indexing into items
        // stays in range.
        val item = items[position]
        holder.icon.setImageResource(item.image)
        holder.title.text = item.title
        holder.subtitle.text = item.message
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
