/*
 * Shows video posters from a mutable list, choosing the TV or the regular item layout when each
 * holder is created and sizing items by showSeeAll. bind points both the item and its viewSelect
 * child at the video click callback. When showSeeAll is set and the list holds exactly 15 items,
 * the fifteenth slot instead calls onSeeAllClick with the category and the whole list. addList
 * appends videos and notifies one insertion per item. requestFocus only stores a position, which
 * takes effect the next time that position is bound.
 */
package kg.etnomedia.ui.home.tabs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Category
import kg.etnomedia.models.Video
import kg.etnomedia.utils.getPixel
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.invisible
import kg.etnomedia.utils.isTv
import kg.etnomedia.utils.loadImageRounded
import kg.etnomedia.utils.visible
import kotlinx.android.synthetic.main.list_video.view.*

class VideoAdapter(
    private val context: Context,
    private val list: ArrayList<Video>,
    private val categoryName: String,
    private val category: Category?,
    private val showSeeAll: Boolean,
    val clickListener: (Video) -> Unit
) : RecyclerView.Adapter<VideoAdapter.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    var onSeeAllClick: ((category: Category, videos: List<Video>) -> Unit)? = null

    // -1 means no item takes focus; when a bound position matches this value, that item's
    // viewSelect requests focus during bind.
    private var requestFocusPos: Int = -1

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(position: Int) {
            // Any focus change on the item, whether gained or lost, hands focus to its viewSelect
            // child.
            itemView.setOnFocusChangeListener { _, _ ->
                itemView.viewSelect.requestFocus()
            }

            if (requestFocusPos == position) itemView.viewSelect.requestFocus()

            if (showSeeAll) {
                // Sizes are set again on every bind because a recycled holder keeps the params
                // from its last use: 120 by 180 with see-all, 100 by 150 without.
                itemView.layoutParams.width = getPixel(120)
                itemView.imageView.layoutParams.width = getPixel(120)
                itemView.imageView.layoutParams.height = getPixel(180)
            } else {
                itemView.layoutParams.width = getPixel(100)
                itemView.imageView.layoutParams.width = getPixel(100)
                itemView.imageView.layoutParams.height = getPixel(150)
            }

            // The last slot of a full row is shown as a "see all" tile
            if (showSeeAll && itemCount == 15 && position == 14) {
                // The video at index 14 is never shown in this slot, and the tap does nothing if
                // category is null or onSeeAllClick is unset.
                itemView.setOnClickListener {
                    if (category != null) onSeeAllClick?.invoke(category, list)
                }
                itemView.viewSelect.setOnClickListener {
                    if (category != null) onSeeAllClick?.invoke(category, list)
                }

                itemView.textAll.visible()
                itemView.viewPoster.invisible()

            } else {
                // Both listeners are set again here so that a holder reused from the see-all slot
                // stops calling onSeeAllClick.
                val video = list[position]
                itemView.setOnClickListener { clickListener.invoke(video) }

                itemView.viewSelect.setOnClickListener { clickListener.invoke(video) }
                itemView.viewPoster.visible()
                itemView.textAll.invisible()

                itemView.imageView.loadImageRounded(context, video.portrait_thumbs.p360)
                itemView.textTitle.text = video.title

                showRating(video.rating)

                // The text comes from the Float value, so 10.0 becomes 10, while 7.0 stays 7.0 and
                // 8.5 stays 8.5.
                itemView.textRating.text = "${video.rating}".replace("10.0", "10")

                when (video.is_premium) {
                    "no" -> {
                        itemView.textType.text = "Бесплатно"
                        itemView.textType.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                    }
                    "yes" -> {
                        itemView.textType.text = "Абонент"
                        itemView.textType.setTextColor(ContextCompat.getColor(context, R.color.green))
                    }
                    "ppv" -> {
                        itemView.textType.text = "Покупка"
                        itemView.textType.setTextColor(ContextCompat.getColor(context, R.color.paid))
                    }
                }
            }

        }

        private fun showRating(rating: Float) {
            // A rating of zero hides the badge, a rating below 7 shows it grey, and 7 or above
            // shows it green; for example, 6.9 is grey and 7.0 is green.
            if (rating == 0f) itemView.textRating.gone()
            else if (rating < 7f) {

                itemView.textRating.visible()
                itemView.textRating.setBackgroundResource(R.drawable.bg_rating_rounded_grey)
            } else {

                itemView.textRating.visible()
                itemView.textRating.setBackgroundResource(R.drawable.bg_rating_rounded_green)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = if (isTv(context)) {
            val view = inflater.inflate(R.layout.list_video_tv, parent, false)
            ViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.list_video, parent, false)
            ViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    // Each appended video gets its own insertion notice at the new last index, so adding 3 videos
    // to a list of 5 notifies positions 5, 6 and 7.
    fun addList(list: List<Video>) {
        list.forEach {
            this.list.add(it)
            notifyItemInserted(this.list.size - 1)
        }
    }

    fun requestFocus(pos: Int) {
        requestFocusPos = pos
    }
}
