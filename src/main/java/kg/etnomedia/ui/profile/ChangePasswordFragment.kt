/*
 * Checks the old password and a repeated new password typed into three fields, then asks
 * AuthViewModel to change the password. The fragment watches three LiveData streams on the view
 * model: the loading flag shows or hides a progress dialog, errors become toasts, and any
 * change-password response shows a success toast and navigates back. The progress dialog is
 * created before the observers are registered because the loading observer uses it at once.
 */
package kg.etnomedia.ui.profile

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import kg.etnomedia.R
import kg.etnomedia.models.ChangePasswordError
import kg.etnomedia.ui.auth.AuthViewModel
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.toast
import org.koin.android.viewmodel.ext.android.viewModel
import retrofit2.HttpException

class ChangePasswordFragment : Fragment(R.layout.fragment_change_password) {

    private val viewModel: AuthViewModel by viewModel()

    private lateinit var progressDialog : ProgressDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressDialog = ProgressDialog(requireActivity())

        setListeners()
        initViewModel()
    }

    private fun initViewModel(){
        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a recreated view does not get duplicate callbacks.
        viewModel.dataLoading.observe(viewLifecycleOwner, {
            progressDialog.show(it)
        })
        viewModel.error.observe(viewLifecycleOwner, { handleError(it) })
        // Any emission counts as success, whatever value it carries.
        viewModel.changePasswordResponse.observe(viewLifecycleOwner, {
            toast(requireContext(), "Пароль успешно изменен")
            findNavController().navigateUp()
        })
    }

    private fun setListeners(){

        requireView().findViewById<Button>(R.id.btnChangePassword).setOnClickListener {
            changePassword()
        }
    }

    private fun changePassword() {
        val oldPass = requireView().findViewById<TextInputEditText>(R.id.editOldPassword).text.toString().trim()
        val newPass = requireView().findViewById<TextInputEditText>(R.id.editNewPassword).text.toString().trim()
        val againPass = requireView().findViewById<TextInputEditText>(R.id.editNewPassword2).text.toString().trim()
        // An empty old password returns silently, with no toast.
        if (oldPass.isEmpty()) return
        if (newPass.length < 6 && againPass.length < 6) {
            toast(requireContext(), "Пароль слишком короткий")
            return
        }
        // Both values are trimmed first, so "abc123 " and "abc123" count as equal.
        if (newPass != againPass) {
            toast(requireContext(), "Новые пароли не совпадают")
            return
        }

        // The repeated password is sent as well, alongside the old and new ones.
        viewModel.changePassword(oldPass, newPass, againPass)
    }

    private fun handleError(error: Throwable){
        Log.e("Error", "error: $error")
        // An HTTP error body is parsed as ChangePasswordError and its first error text is shown;
        // a body without one, and any other failure, shows the exception's own message.
        if (error is HttpException){
            val gson = Gson()
            val bodyString = error.response()?.errorBody()?.charStream()
            val errorMessage = runCatching { gson.fromJson(bodyString, ChangePasswordError::class.java) }.getOrNull()
            toast(requireContext(), "Ошибка: ${errorMessage?.errors?.error?.firstOrNull() ?: error.message}")
        }else{
            toast(requireContext(), "Ошибка: ${error.message}")
        }
    }
}
