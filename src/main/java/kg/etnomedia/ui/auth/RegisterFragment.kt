/*
 * Runs a sign-up screen that registers either by phone or by email, with the mode held in the tags
 * of the two selector views. In phone mode, valid input leads to a phone check on the view model.
 * A true checkPhoneResponse triggers sendOTP, and a true sendOTPResponse opens the code-check
 * screen with the phone and password. In email mode, registerByEmail is called directly, and an
 * emitted user pops back. Errors and the loading state come back through observed view model
 * LiveData.
 */
package kg.etnomedia.ui.auth

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import kg.etnomedia.R
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.visible
import org.koin.android.viewmodel.ext.android.viewModel
import retrofit2.HttpException

class RegisterFragment : Fragment(R.layout.fragment_register) {

    private val viewModel: AuthViewModel by viewModel()
    private lateinit var progressDialog: ProgressDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView must run first, because its selectPhone call sets both tags before any click or
        // error handler casts them with as Boolean.
        initView()
        setListeners()
        initViewModel()
    }

    private fun initView() {
        getView()!!.findViewById<TextView>(R.id.textError).gone()
        progressDialog = ProgressDialog(requireActivity())
        selectPhone()
    }

    private fun initViewModel() {
        // Any user emission closes this screen by navigating up, whichever path produced it.
        viewModel.user.observe(viewLifecycleOwner) {
            findNavController().navigateUp()
        }

        viewModel.dataLoading.observe(viewLifecycleOwner) {
            progressDialog.show(it)
        }

        viewModel.error.observe(viewLifecycleOwner) {
            handleError(it)
        }

        // Together with the observer below, this forms the phone chain: check phone, then send
        // OTP, then open code entry. A false value stops the chain with no message.
        viewModel.sendOTPResponse.observe(viewLifecycleOwner) {
            if (it) checkCodeFragment()
        }

        viewModel.checkPhoneResponse.observe(viewLifecycleOwner) {
            if (it) sendOTP()
        }
    }

    private fun handleError(it: Throwable) {
        Log.e("Error", "error: ${it}")
        // Only a 409 conflict produces a visible message; every other error is just logged.
        if (it is HttpException && it.code() == 409 ) {
            // The tag reflects the mode selected when the error arrives, which may differ from the
            // mode used for the request if the user switched in between.
            val checkPhone = getView()!!.findViewById<TextView>(R.id.checkPhone).tag as Boolean
            if (checkPhone)
                showError("Такой номер уже зарегистрирован")
            else
                showError("Такой email уже зарегистрирован")
        }
    }

    private fun setListeners() {
        getView()!!.findViewById<Button>(R.id.btnRegister).setOnClickListener {
            register()
        }

        getView()!!.findViewById<TextView>(R.id.checkPhone).setOnClickListener {
            selectPhone()
        }

        getView()!!.findViewById<TextView>(R.id.checkEmail).setOnClickListener {
            selectEmail()
        }

        getView()!!.findViewById<TextView>(R.id.textPhoneCode).setOnClickListener {
            showCountries()
        }

    }

    private fun showCountries() {
        // The picker is never added to the layout and serves only to show its country dialog. The
        // chosen code is written with a plus sign, which getPhone strips.
        val ccp = CountryCodePicker(requireContext())
        ccp.setOnCountryChangeListener {
            getView()!!.findViewById<TextView>(R.id.textPhoneCode).text =
                ccp.selectedCountryCodeWithPlus
        }
        ccp.launchCountrySelectionDialog()
    }

    private fun selectPhone() {
        getView()!!.findViewById<TextView>(R.id.checkPhone).setBackgroundResource(R.drawable.bg_round_accent)
        getView()!!.findViewById<TextView>(R.id.checkEmail).setBackgroundColor(Color.TRANSPARENT)
        // The tags record which registration mode is currently selected
        getView()!!.findViewById<TextView>(R.id.checkPhone).tag = true
        getView()!!.findViewById<TextView>(R.id.checkEmail).tag = false
        getView()!!.findViewById<LinearLayout>(R.id.viewPhone).visible()
        getView()!!.findViewById<TextInputLayout>(R.id.inputEmail).gone()
    }

    private fun selectEmail() {
        getView()!!.findViewById<TextView>(R.id.checkEmail).setBackgroundResource(R.drawable.bg_round_accent)
        getView()!!.findViewById<TextView>(R.id.checkPhone).setBackgroundColor(Color.TRANSPARENT)
        getView()!!.findViewById<TextView>(R.id.checkEmail).tag = true
        getView()!!.findViewById<TextView>(R.id.checkPhone).tag = false
        getView()!!.findViewById<TextInputLayout>(R.id.inputEmail).visible()
        getView()!!.findViewById<LinearLayout>(R.id.viewPhone).gone()
    }

    private fun register() {
        // Clearing first means a failed check shows only its own message; empty fields fail
        // without any message.
        hideError()
        val password = getView()!!.findViewById<TextInputEditText>(R.id.editPassword).text.toString()
        val checkPhone = getView()!!.findViewById<TextView>(R.id.checkPhone).tag as Boolean
        if (checkPhone) {
            val phone = getView()!!.findViewById<EditText>(R.id.editPhone).text.toString()
            // Phone validation only rejects an empty string, so the format is left to the server.
            if (isValidPhone(phone.trim()) && isValidPassword(password))
                checkPhone()
        } else {
            val email = getView()!!.findViewById<TextInputEditText>(R.id.editEmail).text.toString()
            if (isValidEmail(email.trim()) && isValidPassword(password))
                viewModel.registerByEmail(email.trim(), password)
        }
    }

    private fun isValidPassword(password: String): Boolean {
        if (password.isEmpty())
            return false
        // For example, "abcd" (length 4) shows the too-short message, while "abcde" passes.
        if (password.length < 5) {
            showError("Пароль слишком короткий")
            return false
        }
        return true
    }

    private fun isValidPhone(phone: String): Boolean {
        return phone.isNotEmpty()
    }

    private fun isValidEmail(email: String): Boolean {
        if (email.isEmpty()) return false
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("Неправильный email")
            return false
        }
        return true
    }

    /**
     * For example, a code of "+996" and a typed " 555123 " give "996555123". Only the typed number
     * is trimmed, not the code.
     */
    private fun getPhone() : String {
        val code = getView()!!.findViewById<TextView>(R.id.textPhoneCode).text.toString()
            .replace("+", "")
        val phone = getView()!!.findViewById<EditText>(R.id.editPhone).text.toString()
        return code + phone.trim()
    }

    private fun showError(msg: String) {
        getView()!!.findViewById<TextView>(R.id.textError).text = msg
        getView()!!.findViewById<TextView>(R.id.textError).visible()
    }

    private fun hideError() {
        getView()!!.findViewById<TextView>(R.id.textError).gone()
    }

    private fun checkPhone() {
        // The same getPhone result is rebuilt for sendOTP and for navigation, so editing the field
        // mid-chain changes the later calls.
        viewModel.checkPhone(getPhone())
    }

    private fun sendOTP() {
        viewModel.sendOTP(getPhone())
    }

    private fun checkCodeFragment() {
        // The password is read again at navigation time rather than carried over from register.
        val password = getView()!!.findViewById<TextInputEditText>(R.id.editPassword).text.toString()
        val bundle = Bundle().apply {
            putString("phone", getPhone())
            putString("password", password)
        }
        findNavController().navigate(R.id.checkCodeFragment, bundle)
    }
}
