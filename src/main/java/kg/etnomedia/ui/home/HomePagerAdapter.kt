/*
 * Supplies the home pager's pages and tab titles by position from two parallel arrays. titles
 * holds string resources, and fragments holds factories: the first returns the main fragment
 * passed in, and the others build new FilmsFragment or CategoryFragment instances. getItemCount
 * sets how many positions the pager asks both arrays for.
 */
package kg.etnomedia.ui.home

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import kg.etnomedia.R
import kg.etnomedia.ui.home.tabs.CategoryFragment
import kg.etnomedia.ui.home.tabs.FilmsFragment
import kg.etnomedia.ui.home.tabs.MainFragment

class HomePagerAdapter(mainFragment: MainFragment, activity: FragmentActivity) :
    FragmentStateAdapter(activity) {

    private val titles = arrayOf(
        R.string.e,
        R.string.films,
        R.string.serials,
        R.string.balapan,
        R.string.show
    )

    private val fragments = arrayOf<() -> Fragment>(
        { mainFragment },
        ::FilmsFragment,
        { getFragment(99) },
        { getFragment(97) },
        { getFragment(97) }
    )

    override fun createFragment(position: Int): Fragment {
        // A new fragment each time, as the pager asks again for a page it has removed; only the
        // main one is the caller's instance.
        return fragments[position]()
    }

    fun getTitle(context: Context, position: Int): String {
        return context.getString(titles[position])
    }

    /**
     * CategoryFragment receives its category through the "categoryId" argument.
     */
    private fun getFragment(categoryId: Int): Fragment {
        val bundle = Bundle()
        bundle.putInt("categoryId", categoryId)
        val fragment = CategoryFragment()
        fragment.arguments = bundle
        return fragment
    }

    /**
     * Positions run from 0 to 3, and each one indexes both arrays.
     */
    override fun getItemCount(): Int = 4

}
