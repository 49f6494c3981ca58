/*
 * Runs password recovery from one username field that takes an email address or a phone number.
 * restore() sends the matching request, and the view model's LiveData observers change the screen
 * when each response arrives. The email path shows a confirmation and turns the button into a back
 * action. The phone path reveals the code and new-password fields and rebinds the button to
 * saveNewPassword, whose success shows a toast and navigates up. The same btnNext is rebound at
 * each step, so what it does depends on the last response seen.
 */
package kg.etnomedia.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import kg.etnomedia.R
import kg.etnomedia.models.ErrorMessage
import kg.etnomedia.models.User
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.toast
import kg.etnomedia.utils.visible
import kotlinx.android.synthetic.main.fragment_forgot_password.view.*
import org.koin.android.viewmodel.ext.android.getViewModel
import retrofit2.HttpException

class ForgotPasswordFragment : Fragment(R.layout.fragment_forgot_password) {

    private val viewModel: AuthViewModel by lazy {
        getViewModel<AuthViewModel>()
    }

    private lateinit var progressDialog: ProgressDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before initViewModel, because the dataLoading observer calls show on it
        // and an unassigned lateinit property would throw.
        progressDialog = ProgressDialog(requireActivity())

        initView()
        // Binds btnNext to restore(); the response observers later replace this listener, since a
        // view keeps only one click listener.
        setListeners()
        initViewModel()
    }

    private fun initView() {
        // Both info views stay hidden until a restore response shows one of them.
        requireView().viewAboutEmail.gone()
        requireView().viewAboutPhone.gone()
    }

    private fun initViewModel() {
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            progressDialog.show(it)
        })

        viewModel.restoreByEmailResponse.observe(viewLifecycleOwner, Observer {
            requireView().inputLayout.gone()
            requireView().viewAboutEmail.visible()
            requireView().viewAboutEmail.text =
                getString(R.string.sending_email, "${requireView().editUsername.text}")
            requireView().btnNext.setText(R.string.ok)
            // Replaces the restore listener, so tapping again leaves the screen instead of sending
            // another email.
            requireView().btnNext.setOnClickListener {
                findNavController().navigateUp()
            }
        })

        // The emitted User supplies the userid that the later reset call needs.
        viewModel.restoreByPhoneResponse.observe(viewLifecycleOwner, Observer { user ->
            requireView().inputLayout.gone()
            requireView().viewAboutPhone.visible()
            requireView().btnNext.setText(R.string.save)
            requireView().btnNext.setOnClickListener {
                saveNewPassword(user)
            }
        })

        viewModel.resetPasswordResponse.observe(viewLifecycleOwner, Observer {
            toast(requireContext(), "Пароль успешно изменен")
            findNavController().navigateUp()
        })

        viewModel.error.observe(viewLifecycleOwner, Observer {
            handleError(it)
        })
    }

    private fun saveNewPassword(it: User) {
        val code: String = "${requireView().editCode.text}"
        val password: String = "${requireView().editNewPassword.text}"

        // Both checks must pass or nothing happens; for example a four-character code such as
        // "1234" is ignored without any message.
        if (isValidPassword(password) && code.length == 5)
            viewModel.resetPassword(it.userid, code, password)
    }

    private fun setListeners() {
        requireView().btnNext.setOnClickListener {
            restore()
        }
    }

    /**
     * An empty password fails without a message, one to four characters fail with a toast, and
     * five or more pass.
     */
    private fun isValidPassword(password: String): Boolean {
        if (password.isEmpty())
            return false
        if (password.length < 5) {
            toast(requireContext(), "Пароль слишком короткий")
            return false
        }
        return true
    }

    private fun restore() {
        // '+' is stripped so an international phone number passes the digits-only check
        val query: String = "${requireView().editUsername.text}".replace("+", "").trim()

        // Only the original text minus '+' and surrounding spaces is checked here, so a field
        // holding just "+" also stops.
        if (query.isEmpty()) return

        // Email and digits-only checks are independent, but an address always contains '@', so at
        // most one restore request is sent per tap.
        // The address itself keeps its '+'.
        val email = "${requireView().editUsername.text}".trim()
        Patterns.EMAIL_ADDRESS.matcher(email).apply {
            if (matches()) viewModel.restoreByEmail(email)
        }

        // For example "+996555123456" becomes "996555123456", which is all digits and goes to
        // restoreByPhone.
        if (TextUtils.isDigitsOnly(query)) {
            viewModel.restoreByPhone(query)
        }
    }

    private fun handleError(error: Throwable) {
        Log.e("Error", "error: $error")

        if (error is HttpException) {
            val gson = Gson()
            // The HTTP error body is parsed as ErrorMessage so the server's own message can be
            // shown; a body that is missing, empty or not JSON shows the exception's message.
            val errorResponse: ErrorMessage? = runCatching {
                gson.fromJson(
                    error.response()?.errorBody()?.charStream(),
                    ErrorMessage::class.java
                )
            }.getOrNull()

            toast(requireContext(), "Ошибка: ${errorResponse?.message ?: error.message}")

        } else toast(requireContext(), "Ошибка: ${error.message}")
    }
}
