/*
 * Lists Package offers as cards: each bind wires the click callback, shows the price in сом, and
 * picks which of the percent, old-price and duration labels to show from package_id. When
 * isTv(context) is true, the card also gets a background color that switches between colorPrimary
 * and colorAccent as it gains and loses focus.
 */
package kg.etnomedia.ui.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Package
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.isTv
import kg.etnomedia.utils.strike
import kg.etnomedia.utils.visible

class PackagesAdapter(val context: Context, val list: List<Package>, val clickListener: (Package) -> Unit) :
    RecyclerView.Adapter<PackagesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_package, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(pkg: Package) {
            // itemView is cast to CardView here, so list_package must have a CardView as its root,
            // or this throws ClassCastException.
            if (isTv(context)) {
                val card = itemView as CardView
                card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                // Setting it again on a recycled view replaces the earlier listener, so each card
                // keeps one focus handler.
                itemView.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                    } else {
                        card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    }
                }
            }
            itemView.setOnClickListener { clickListener(pkg) }
            itemView.findViewById<TextView>(R.id.textPrice).text = "${pkg.pkg_price} сом"

            // Each branch sets the visibility of textPercent and textOldPrice explicitly.
            // Otherwise a recycled card first bound to id 9 or 8 would keep showing the discount
            // when rebound to id 11 or another id.
            when (pkg.package_id) {
                11 -> {
                    itemView.findViewById<TextView>(R.id.textPercent).gone()
                    itemView.findViewById<TextView>(R.id.textOldPrice).gone()
                    itemView.findViewById<TextView>(R.id.textTime).setText(R.string.month_1)
                }
                9 -> {
                    itemView.findViewById<TextView>(R.id.textPercent).visible()
                    itemView.findViewById<TextView>(R.id.textPercent).text = "-14%"
                    itemView.findViewById<TextView>(R.id.textTime).setText(R.string.month_6)
                    // The struck-through old price and the percent are fixed text in this branch,
                    // not computed from pkg_price.
                    itemView.findViewById<TextView>(R.id.textOldPrice).strike("690 сом")
                    itemView.findViewById<TextView>(R.id.textOldPrice).visible()
                }
                8 -> {
                    itemView.findViewById<TextView>(R.id.textPercent).visible()
                    itemView.findViewById<TextView>(R.id.textPercent).text = "-28%"
                    itemView.findViewById<TextView>(R.id.textTime).setText(R.string.month_12)
                    itemView.findViewById<TextView>(R.id.textOldPrice).strike("1380 сом")
                    itemView.findViewById<TextView>(R.id.textOldPrice).visible()
                }
                else -> {
                    itemView.findViewById<TextView>(R.id.textPercent).gone()
                    itemView.findViewById<TextView>(R.id.textOldPrice).gone()
                    // Ids other than 11, 9 and 8 take their duration text from pkg_desc instead of
                    // a string resource.
                    itemView.findViewById<TextView>(R.id.textTime).text = pkg.pkg_desc
                }
            }
        }
    }

}
