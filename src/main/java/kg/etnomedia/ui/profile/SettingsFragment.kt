/*
 * Settings screen with two actions: opening the change-password destination, and a confirmed
 * logout that signs out of Facebook login, clears the stored Prefs and returns to the previous
 * destination.
 */
package kg.etnomedia.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.facebook.login.LoginManager
import kg.etnomedia.R
import kg.etnomedia.utils.Prefs

class SettingsFragment: Fragment(R.layout.fragment_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()
    }

    private fun setListeners() {
        requireView().findViewById<TextView>(R.id.textChangePassword).setOnClickListener {
            findNavController().navigate(R.id.changePasswordFragment)
        }
        // Logout never runs straight from the tap; it only happens from the dialog's positive
        // button.
        requireView().findViewById<TextView>(R.id.textLogout).setOnClickListener {
            alertLogout()
        }
    }

    private fun alertLogout() {
        // A null listener on the negative button just lets the dialog dismiss itself.
        AlertDialog.Builder(requireContext(),
            android.R.style.Theme_Material_Dialog_Alert)
            .setMessage("Вы точно хотите выйти?")
            .setPositiveButton(R.string.ok) {_, _ -> logout()}
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun logout() {
        // Facebook sign-out and the Prefs wipe both finish before navigateUp pops this screen.
        LoginManager.getInstance().logOut()
        Prefs.instance.clear()
        findNavController().navigateUp()
    }

}
