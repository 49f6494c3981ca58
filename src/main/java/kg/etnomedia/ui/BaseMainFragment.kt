/*
 * Base fragment that takes its layout from the constructor and holds four drawables and four title
 * strings for subclasses to share.
 */
package kg.etnomedia.ui

import android.os.Bundle
import android.view.View

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import kg.etnomedia.R

open class BaseMainFragment(@LayoutRes layoutId: Int): Fragment(layoutId) {
    /**
     * Matched to titles by index, so any entry added, removed or reordered here must be mirrored
     * there.
     */
    val images = arrayOf(
        R.drawable.arthaus,
        R.drawable.kyrgyz_keremeti,
        R.drawable.free,
        R.drawable.popular
    )
    val titles = arrayOf(
        "Арт хаус",
        "Кыргыз керемети",
        "Акысыз кинолор",
        "Популярдуу тасмалар"
    )
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

}
