/*
 * Entry screen for TV sign-in: its button opens the login screen, and it listens for the
 * "rk_success" fragment result to move on to the profile. The login screen must set its result
 * under that same key for the listener to fire.
 */
package kg.etnomedia.tv

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController

import kg.etnomedia.R

class AuthTvFragment : Fragment(R.layout.fragment_auth_tv) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener {
            findNavController().navigate(R.id.loginTvFragment)
        }

        // After a successful login, leave this screen and open the profile
        setFragmentResultListener("rk_success") { requestKey, bundle ->
            findNavController().navigateUp()
            // navigateUp pops this screen first, so Back from the profile returns to the screen
            // before this one.
            findNavController().navigate(R.id.profileFragment)
        }
    }
}
