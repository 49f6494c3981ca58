/*
 * Builds one slide view per video in the list, loading its thumbnail and logo and passing taps to
 * the click callback. instantiateItem returns the inflated view itself as the page key.
 * isViewFromObject therefore matches pages by plain equality, and destroyItem removes the page by
 * casting that key back to a View.
 */
package kg.etnomedia.ui.home.tabs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.utils.loadImage
import kg.etnomedia.utils.loadLogo

class SliderAdapter(val context: Context, private val list: List<Video>, val clickListener: (Video) -> Unit) : PagerAdapter() {

    override fun getCount(): Int = list.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val video = list[position]
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.list_slider, container, false)

        itemView.setOnClickListener {
            clickListener.invoke(video)
        }

        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        imageView.loadImage(context, video.thumbs.original)

        val imageLogo = itemView.findViewById<ImageView>(R.id.imageLogo)
        imageLogo.loadLogo(context, video.logo)

        // The view was inflated with attachToRoot false, so it has to be added to the pager here
        // before it is returned.
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
