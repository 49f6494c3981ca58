/*
 * Shows a row of profile avatars followed by one extra "+" tile. getItemCount adds one to the list
 * size, and bind treats the final position as the add tile, which calls onAddClick. Every other
 * position shows a profile and calls clickListener, with a white circle for the profile matching
 * Prefs.instance.selectedProfile and grey for the rest.
 */
package kg.etnomedia.ui.video

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Profile
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.invisible
import kg.etnomedia.utils.visible

class ProfileAdapter(private val context: Context, private val list: List<Profile>, private val clickListener: (Profile) -> Unit) :
    RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Optional; while it is null, tapping the add tile does nothing.
     */
    var onAddClick: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.list_profile, parent, false))
    }

    override fun getItemCount() = list.size + 1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(position: Int) {
            // With three profiles, itemCount is 4, so positions 0 to 2 bind profiles and position
            // 3 becomes the add tile.
            if (position + 1 == itemCount) {
                val text = itemView.findViewById<TextView>(R.id.textImage)
                text.setBackgroundResource(R.drawable.bg_circle_primary)
                text.text = "+"
                text.setTextColor(Color.WHITE)

                // The profile branch calls visible() again because holders are recycled between
                // the add tile and profile rows.
                itemView.findViewById<TextView>(R.id.textName).invisible()
                itemView.setOnClickListener { onAddClick?.invoke() }
            } else {
                val item = list[position]
                val itemId = item.user_profile_id
                // Read on each bind, so a changed selection shows only after the affected rows are
                // rebound.
                val selected = Prefs.instance.selectedProfile

                val text = itemView.findViewById<TextView>(R.id.textImage)
                if (selected != null && itemId == selected.user_profile_id) {
                    text.setBackgroundResource(R.drawable.bg_circle_white)
                } else {
                    text.setBackgroundResource(R.drawable.bg_circle_grey)
                }
                // first_name must be non-empty, since substring(0, 1) throws on an empty string.
                text.text = item.first_name.substring(0, 1)
                text.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))

                itemView.findViewById<TextView>(R.id.textName).visible()
                itemView.findViewById<TextView>(R.id.textName).text = item.first_name

                itemView.setOnClickListener { clickListener(item) }
            }
        }
    }

}
