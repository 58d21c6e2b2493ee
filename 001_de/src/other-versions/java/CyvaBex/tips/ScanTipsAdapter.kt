/*
 * Shows scan tips in a RecyclerView: each DalrerexListItem is bound to an inflated scan_tips_item
 * row, with its image resource, title and message filling the icon and two text views.
 */
package CyvaBex.tips

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.ui.DalrerexListItem
import de.dalrerex.sdk.ui.R

/*
Class Name: ScanTipsAdapter
*/

class ScanTipsAdapter(private val itemList: List<DalrerexListItem>) : RecyclerView.Adapter<ScanTipsAdapter.TipViewHolder?>() {

    /**
     * Looks up the three child views once when the holder is created, so binding only sets their
     * content on recycled rows.
     */
    inner class TipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        val title: TextView = itemView.findViewById(R.id.titleTextView)
        val subtitle: TextView = itemView.findViewById(R.id.subtitleTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while the parent
        // still supplies the layout params.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.scan_tips_item, parent, false)
        return TipViewHolder(view)
    }

    override fun onBindViewHolder(holder: TipViewHolder, position: Int) {
        val item = itemList[position]
        holder.icon.setImageResource(item.image)
        holder.title.text = item.title
        holder.subtitle.text = item.message
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
