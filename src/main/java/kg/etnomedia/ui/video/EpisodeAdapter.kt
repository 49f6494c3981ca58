/*
 * Shows a list of Video items as episode rows: each ViewHolder.bind reads the item at its adapter
 * position, sets the click handler, loads the rounded thumbnail and writes a numbered title.
 */
package kg.etnomedia.ui.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.utils.loadImageRounded

class EpisodeAdapter(private val context: Context, private val list: List<Video>, val clickListener: (Video) -> Unit) :
    RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.list_episode, parent, false))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(position: Int) {
            val item = list[position]
            // Set again on every bind because holders are recycled; the lambda captures this item,
            // not the position.
            itemView.setOnClickListener { clickListener(item) }

            itemView.findViewById<ImageView>(R.id.imageView).loadImageRounded(context, item.thumbs.p260)

            // Numbering is one-based from list order, so position 0 reads "Серия 1" with the title
            // on a second line.
            itemView.findViewById<TextView>(R.id.textTitle).text = "Серия ${position + 1}\n" + item.title
        }
    }

}
