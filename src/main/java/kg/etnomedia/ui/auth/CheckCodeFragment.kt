/*
 * Screen for confirming a phone code. The check button turns on only when exactly five characters
 * are typed. A click sends the argument phone and the code to AuthViewModel. A check response
 * triggers registration with the argument phone and password, and a user emission pops the screen.
 * A 60-second countdown shows the time left and pops the screen when it ends.
 */
package kg.etnomedia.ui.auth

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputEditText

import java.text.SimpleDateFormat
import java.util.Locale

import kg.etnomedia.R
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.alertMovie

import org.koin.android.viewmodel.ext.android.getViewModel

import retrofit2.HttpException

class CheckCodeFragment : Fragment(R.layout.fragment_check_code) {

    private val viewModel by lazy {getViewModel<AuthViewModel>()}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView must run before initViewModel, since the dataLoading observer uses
        // progressDialog and may fire at once if the LiveData already holds a value.
        initView()
        setListeners()
        initViewModel()
        startTimer()

    }

    private lateinit var countDownTimer: CountDownTimer

    private fun startTimer() {
        // Runs for 60000 ms with a tick each 1000 ms, so the label counts down about sixty times
        // before onFinish leaves the screen.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                findNavController().navigateUp()
            }

            override fun onTick(millisUntilFinished: Long) {
                val format = SimpleDateFormat("mm:ss", Locale.getDefault())
                requireView().findViewById<TextView>(R.id.textTimer).text =
                    format.format(millisUntilFinished)

            }

        }
        countDownTimer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
    }

    private fun initViewModel() {
        // Any emission ends the screen, whatever the value.
        viewModel.user.observe(viewLifecycleOwner, Observer { findNavController().navigateUp() })
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {progressDialog.show(it)})
        viewModel.error.observe(viewLifecycleOwner, Observer { handleError(it) })
        // A code check response chains straight into registration.
        viewModel.checkCodeResponse.observe(viewLifecycleOwner, Observer { register() })
    }

    private fun register() {
        // Both arguments must be present; the !! below throws if either is missing.
        val phone = requireArguments().getString("phone")
        val password = requireArguments().getString("password")
        viewModel.registerByPhone(phone!!, password!!)
    }

    private fun handleError(error: Throwable) {
        Log.e("Error", "error: ${error}")
        when (error) {
            is HttpException -> {
                // Only a 400 response shows an alert; other errors are just logged.
                if (error.code() == 400) {
                    alertMovie(requireContext(), "Неправильный код")
                }
            }
        }
    }

    private lateinit var progressDialog: ProgressDialog

    private fun initView() {
        progressDialog = ProgressDialog(requireActivity())
        requireView().findViewById<Button>(R.id.btnCheckCode).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.editCode)
            .addTextChangedListener(CodeTextWatcher())
    }


    private fun setListeners() {
        requireView().findViewById<Button>(R.id.btnCheckCode).setOnClickListener { checkCode() }
    }

    private fun checkCode() {
        val code = requireView().findViewById<TextInputEditText>(R.id.editCode)
        val codeValue = "${code.text}"
        val phone = requireArguments().getString("phone")
        viewModel.checkCode(phone!!, codeValue)
    }

    inner class CodeTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // Exactly five characters enable the button, so four or six disable it again.
            requireView().findViewById<Button>(R.id.btnCheckCode).isEnabled = s.toString().length == 5
        }
    }
}
