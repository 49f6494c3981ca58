package kg.etnomedia.ui.auth

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import kg.etnomedia.R

class AuthPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    /**
     * titles[i] labels fragments[i], so both arrays share order: position 0 is login, 1 is
     * registration.
     */
    private val titles = arrayOf(R.string.auth, R.string.registration)
    private val fragments = arrayOf<() -> Fragment>(::LoginFragment, ::RegisterFragment)

    /**
     * Must equal the length of titles and fragments, or getTitle and createFragment go out of
     * bounds.
     */
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        // A new fragment each time, as the pager asks again for a page it has removed.
        return fragments[position]()
    }

    fun getTitle(context: Context, position: Int): String = context.getString(titles[position])

}
