/*
 * Sets up the home ViewPager2 and its TabLayout, then shows a stored notification in a dialog when
 * it has a body. The main tab's fragment reports an Int through scrollListener. That value is kept
 * in y, and drawGradient turns it into the tab bar's gradient. Switching to any other page
 * replaces the gradient with a flat background, and returning to page 0 redraws it from the last
 * y.
 */
package kg.etnomedia.ui.home

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import kg.etnomedia.R
import kg.etnomedia.ui.home.tabs.MainFragment
import kg.etnomedia.utils.Prefs
import kotlinx.android.synthetic.main.fragment_home.*
import okhttp3.internal.toHexString
import kotlin.math.min

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Last value MainFragment reported, kept so page 0 can redraw the gradient after the user
     * switches back.
     */
    private var y = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewPager()
        showNotification()
    }

    private fun showNotification() {
        val title = Prefs.instance.getNotificationTitle()
        val body = Prefs.instance.getNotificationBody()
        // The dialog is shown only when a body is stored.
        if (body != null) {
            AlertDialog.Builder(
                requireContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert
            )
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.ok, null)
                .show()
            // show does not wait for the user, so the stored notification is cleared as soon as
            // the dialog appears.
            Prefs.instance.clearNotification()
        }
    }

    private fun initViewPager() {
        val mainFragment = MainFragment()

        // Set before the adapter is created, so the instance handed to HomePagerAdapter already
        // has the listener.
        mainFragment.scrollListener = {
            y = it
            drawGradient()
        }

        val adapter = HomePagerAdapter(mainFragment, requireActivity())
        viewPager.adapter = adapter

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            when (position) {
                // Page 0 gets the inflated logo view instead of a text title.
                0 -> tab.customView = getEtnoLogoTab()
                else -> {
                    tab.text = adapter.getTitle(requireContext(), position)
                }
            }
        }.attach()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    drawGradient()
                } else {
                    tabLayout.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.colorPrimaryBackground)
                    )
                }
            }
        })
    }

    private fun drawGradient() {
        // y/2 capped at 255 becomes the alpha byte of an #AARRGGBB colour. For example, y = 30
        // gives 15, which is hex "f" and is padded to "0f"; any y of 510 or more gives "ff".
        val hex = min(y / 2, 255).toHexString()
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ContextCompat.getColor(requireContext(), R.color.colorPrimaryBackground),
                Color.parseColor("#${if (hex.length == 1) "0$hex" else hex}170229")
            )
        )
        tabLayout.background = gradient
    }

    /**
     * Inflated with no parent, so layout params on the tab_logo root are not applied.
     */
    private fun getEtnoLogoTab(): View {
        return LayoutInflater.from(requireContext()).inflate(R.layout.tab_logo, null)
    }

}
