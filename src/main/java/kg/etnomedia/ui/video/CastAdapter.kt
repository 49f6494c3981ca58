/*
 * Shows cast members as rows with a name and an avatar image, and hands the tapped Cast back
 * through the clickListener the caller supplies.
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
import kg.etnomedia.models.Cast
import kg.etnomedia.utils.loadAvatar

class CastAdapter(private val context: Context, private val list: List<Cast>, val clickListener: (Cast) -> Unit) :
    RecyclerView.Adapter<CastAdapter.ViewHolder>() {

    /**
     * Built once from the adapter's context and reused for every row it inflates.
     */
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.list_cast, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount() = list.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cast: Cast) {
            // The listener is set again on each bind, so a recycled row reports the Cast it shows
            // now, not the one it first held.
            itemView.setOnClickListener{ clickListener(cast) }
            itemView.findViewById<TextView>(R.id.textName).text = cast.name
            // The same context passed to the adapter is handed to loadAvatar for the image.
            itemView.findViewById<ImageView>(R.id.imageView).loadAvatar(context, cast.cast_avatar)
        }
    }
}
