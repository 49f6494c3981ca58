/*
 * Shows each Category as a row whose text is its category_name, and passes the tapped Category to
 * the clickListener given by the caller. Rows are inflated from list_category and filled in by
 * bind.
 */
package kg.etnomedia.ui.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Category
import kotlinx.android.synthetic.main.list_category.view.*

class CategoriesAdapter(
    val list: List<Category>,
    val clickListener: (Category) -> Unit
) :
    RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = list[position]

        holder.bind(item)
    }

    override fun getItemCount(): Int = list.size


    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(category: Category) {

            // The listener is set again on every bind, so a recycled row reports the category it
            // now shows, not the one it showed before.
            itemView.setOnClickListener {
                clickListener(category)
            }

            itemView.apply {

                textView.text = category.category_name

            }
        }
    }
}
