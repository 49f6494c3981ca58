/*
 * Shows a fixed list of payment methods in a RecyclerView and reports the tapped one through a
 * callback. onCreateViewHolder inflates one row per holder, onBindViewHolder picks the method at
 * that position, and ViewHolder.bind fills in its text and icon and wires up focus and click
 * handling. The adapter keeps no selection state of its own.
 */
package kg.etnomedia.ui.buy

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.enums.PaymentMethod

class BuyAdapter(
    val context: Context,
    val clickListener: (payment: PaymentMethod) -> Unit
) :
    RecyclerView.Adapter<BuyAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * This order is the display order. getItemCount returns its size, 8, and positions 0 to 7
     * index straight into it.
     */
    private val list =
        arrayListOf(
            PaymentMethod.CARD, PaymentMethod.PAY24, PaymentMethod.MBANK, PaymentMethod.OMONEY,
            PaymentMethod.ELSOM, PaymentMethod.BALANCE, PaymentMethod.UMAI, PaymentMethod.ONOI
        )

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view =
            inflater.inflate(R.layout.list_payment_methods, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val item = list[position]
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: PaymentMethod) {
            // Listeners are set again on every bind, so a recycled row never keeps its previous
            // item. The cast requires the root of the row layout to be a CardView: gaining focus
            // tints it with the accent color, and losing focus restores white.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    (itemView as CardView).setCardBackgroundColor(
                        ContextCompat.getColor(
                            context, R.color.colorAccent
                        )
                    )
                } else {
                    (itemView as CardView).setCardBackgroundColor(
                        Color.WHITE
                    )
                }
            }
            // The lambda captures this bind's item, so a click reports the method currently shown;
            // position 5, for example, reports BALANCE.
            itemView.setOnClickListener {
                clickListener(item)
            }
            val textTitle =
                itemView.findViewById<TextView>(R.id.textTitle)
            textTitle.setText(item.title)
            val textDesc =
                itemView.findViewById<TextView>(R.id.textDesc)
            textDesc.setText(item.desc)
            val imageView =
                itemView.findViewById<ImageView>(R.id.imageView)
            imageView.setImageResource(item.icon)
        }
    }
}
