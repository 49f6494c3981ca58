/*
 * Shows the account screen. It reads the stored user from Prefs each time the view is created,
 * then either offers a sign-in button or shows the username and a list of profiles. Picking a
 * profile stores the choice and rebuilds the list, and the add item opens the add-profile screen.
 * The other text and image items only navigate to other destinations, with sign-in choosing a TV
 * or phone screen by isTv.
 */
package kg.etnomedia.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.User
import kg.etnomedia.ui.video.ProfileAdapter
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.isTv
import kg.etnomedia.utils.visible

class ProfileFragment : Fragment(R.layout.fragment_profile) {

    /**
     * Null means no one is signed in; initView branches on it.
     */
    private var user: User?= null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        user = Prefs.instance.user
        initView()
        setListeners()
    }

    private fun initProfiles() {
        // The non-null assertion holds because this is reached only from the non-null branch of
        // initView or from this adapter's own click callback, and the field is not changed in
        // between.
        val adapter = ProfileAdapter(requireContext(), user!!.profile) {
            Prefs.instance.selectProfile(it)
            // A fresh adapter is built and attached so the list redraws after the selection
            // changes.
            initProfiles()
        }
        adapter.onAddClick = {
            findNavController().navigate(R.id.addProfileFragment)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun initView() {
        if (user == null) {
            requireView().findViewById<Button>(R.id.btnAuth).visible()
            requireView().findViewById<LinearLayout>(R.id.viewProfile).gone()
        } else {
            requireView().findViewById<Button>(R.id.btnAuth).gone()
            requireView().findViewById<LinearLayout>(R.id.viewProfile).visible()
            showUserInfo()
            initProfiles()
        }
    }

    private fun showUserInfo() {
        user?.let {
            val textUsername: TextView = requireView().findViewById(R.id.textUsername)
            textUsername.text = it.username
        }
    }

    private fun setListeners() {
        requireView().findViewById<Button>(R.id.btnAuth).setOnClickListener {
            // TV devices get their own login destination.
            if (isTv(requireContext())) {
                findNavController().navigate(R.id.loginTvFragment)
            } else {
                findNavController().navigate(R.id.authFragment)
            }
        }
        requireView().findViewById<TextView>(R.id.textPurchases).setOnClickListener {
            findNavController().navigate(R.id.purchasesFragment)
        }
        requireView().findViewById<TextView>(R.id.textFavorites).setOnClickListener {
            findNavController().navigate(R.id.favoritesFragment)
        }
        requireView().findViewById<TextView>(R.id.textSubscription).setOnClickListener {
            findNavController().navigate(R.id.mySubscriptionFragment)
        }
        requireView().findViewById<ImageButton>(R.id.imageSettings).setOnClickListener {
            findNavController().navigate(R.id.settingsFragment)
        }
        requireView().findViewById<TextView>(R.id.textSettings).setOnClickListener {
            findNavController().navigate(R.id.settingsFragment)
        }
    }
}
