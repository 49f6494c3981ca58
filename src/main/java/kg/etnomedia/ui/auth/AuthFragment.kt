/*
 * Sets up the auth screen as a tabbed pager. Once the view exists, it puts an AuthPagerAdapter on
 * the ViewPager2 and links the TabLayout to it, naming each tab from the adapter's string for that
 * position.
 */
package kg.etnomedia.ui.auth

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import kg.etnomedia.R

class AuthFragment : Fragment(R.layout.fragment_auth) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewPager()
    }

    private fun initViewPager() {
        // The adapter is built on the activity, so its pages use the activity's fragment manager
        // and lifecycle rather than this fragment's.
        val adapter = AuthPagerAdapter(requireActivity())
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = adapter
        // attach() must come after the adapter is set, because the mediator builds its tabs from
        // the adapter's item count.
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tabLayout), requireView().findViewById<ViewPager2>(R.id.viewPager), TabLayoutMediator.TabConfigurationStrategy { tab, position -> tab.text = adapter.getTitle(requireContext(), position)}).attach()
    }
}
