/*
 * Lists seasons as tappable rows labelled with each season's sequence number, passing the tapped
 * season to the callback given at construction.
 */
package kg.etnomedia.ui.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kg.etnomedia.R
import kg.etnomedia.models.Season

class SeasonAdapter(
    context: Context,
    private val list: List<Season>,
    val clickListener: (Season) -> Unit
) : RecyclerView.Adapter<SeasonAdapter.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.list_season, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(season: Season) {
            // Set on every bind, so a recycled row reports the season it now shows rather than an
            // earlier one.
            itemView.setOnClickListener { clickListener(season) }
            (itemView as TextView).text = season.sequence.toString()
        }
    }
}
