/*
 * Lets a user sign in on the TV screen with a username and password or with a Google account, and
 * hands both routes to AuthViewModel. onActivityCreated sets up views, click listeners and
 * observers in that order. After that, the screen only reacts to the view model's user, loading
 * and error streams. When a user is emitted, the fragment reinitialises Koin, posts an empty
 * "rk_success" fragment result and navigates up, which is how the caller learns of the login. A
 * Facebook route gets its results through callbackManager, which onActivityResult feeds.
 */
package kg.etnomedia.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.textfield.TextInputEditText
import kg.etnomedia.App
import kg.etnomedia.R
import kg.etnomedia.ui.auth.AuthViewModel
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.focusNext
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.hideKeyboard
import kg.etnomedia.utils.visible
import org.koin.android.viewmodel.ext.android.getViewModel
import retrofit2.HttpException

class LoginTvFragment : Fragment(R.layout.fragment_login_tv) {

    private val viewModel: AuthViewModel by lazy { getViewModel() }
    private lateinit var progressDialog: ProgressDialog
    /**
     * Created once per fragment instance; the same manager has to be passed to registerCallback
     * and has to receive onActivityResult, or Facebook results never reach the callback.
     */
    var callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Registered in a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires. Only RESULT_OK goes on to the view model; a cancelled or
     * failed Google sign-in is only logged.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(StartActivityForResult()) {
        Log.e("Login", "result: $it")
        val bundle = it.data?.extras
        Log.e("Login", "data: ${it.data}")
        Log.e("Login", "extras: $bundle")
        if (it.resultCode == Activity.RESULT_OK) {
            // The whole result Intent is passed on, so exchangeGoogleToken reads the Google
            // account out of it.
            viewModel.exchangeGoogleToken(it.data)
        }
    }

    /**
     * initView must run before initViewModel, because the dataLoading observer calls
     * progressDialog, a lateinit that is first set in initView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        setListeners()
        initViewModel()
    }

    private fun initView() {
        progressDialog = ProgressDialog(requireActivity())
        val textError = requireView().findViewById<TextView>(R.id.textError)
        textError.gone()

        val editUsername = requireView().findViewById<TextInputEditText>(R.id.editUsername)
        val editPassword = requireView().findViewById<TextInputEditText>(R.id.editPassword)
        // Chains the form with focusNext in the order username, password, login button.
        editUsername.focusNext(editPassword)

        val btnLogin = requireView().findViewById<Button>(R.id.btnLogin)
        editPassword.focusNext(btnLogin)
    }

    private fun initViewModel() {
        // Any user emission ends this screen, whether it came from password, Google or Facebook
        // sign-in. The empty bundle under "rk_success" is only a signal.
        viewModel.user.observe(viewLifecycleOwner, {
            App.instance.initKoin()
            hideKeyboard()
            setFragmentResult("rk_success", bundleOf())
            findNavController().navigateUp()
        })
        // The loading flag is passed straight to progressDialog.show on every change.
        viewModel.dataLoading.observe(viewLifecycleOwner, { progressDialog.show(it) })
        viewModel.error.observe(viewLifecycleOwner, { handleError(it) })
    }

    private fun handleError(error: Throwable) {
        Log.e("Error", "error: $error")
        // Non-HTTP errors such as network failures are only logged. Among HTTP errors, only 401
        // reveals textError; a 500, for example, leaves the screen unchanged.
        if (error !is HttpException) return

        val textError = requireView().findViewById<TextView>(R.id.textError)
        if (error.code() == 401) {
            textError.visible()
        }
    }

    private fun setListeners() {
        val btnLogin = requireView().findViewById<Button>(R.id.btnLogin)
        btnLogin.setOnClickListener { signIn() }

        val textForgotPassword = requireView().findViewById<TextView>(R.id.textForgotPassword)
        textForgotPassword.setOnClickListener { findNavController().navigate(R.id.forgotPasswordFragment) }

        val btnGoogle = requireView().findViewById<Button>(R.id.btnGoogle)
        btnGoogle.setOnClickListener { loginGoogle() }
    }

    private fun loginGoogle() {
        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        val signInClient = GoogleSignIn.getClient(requireContext(), gso)

        // Signing out of the cached client first makes Google show the account chooser each time
        // instead of silently reusing the last account.
        signInClient.signOut()
        val signInIntent = signInClient.signInIntent
        resultLauncher.launch(signInIntent)
    }

    private fun signIn() {
        // Removes every plus sign and then trims the ends, so " +996 555 " becomes "996 555". The
        // password is sent exactly as typed.
        val username = requireView().findViewById<TextInputEditText>(R.id.editUsername)
            .text.toString().replace("+", "").trim()
        val password =
            requireView().findViewById<TextInputEditText>(R.id.editPassword).text.toString()

        // An empty field aborts with no message and no request.
        if (username.isEmpty()) return
        if (password.isEmpty()) return

        viewModel.signIn(username, password)

        // The error label is hidden only once a request is sent, so an earlier 401 message stays
        // visible while a field is empty.
        val textError = requireView().findViewById<TextView>(R.id.textError)
        textError.gone()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 is only logged. Every other result goes to callbackManager so the
        // Facebook SDK can dispatch it to the callback registered in loginFacebook.
        if (requestCode == 100) Log.e("Login", "result: $resultCode $data")
        else callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun loginFacebook() {
        // Asks for email and public_profile read permissions; the outcome returns through
        // onActivityResult and callbackManager to the callback below.
        LoginManager.getInstance()
            .logInWithReadPermissions(this, arrayListOf("email", "public_profile"))
        LoginManager.getInstance()
            .registerCallback(callbackManager, (object : FacebookCallback<LoginResult?> {
                override fun onSuccess(loginResult: LoginResult?) {
                    Log.e("response FB", "Login $loginResult")
                    // On success the result goes to exchangeFacebookToken, and the user observer
                    // then closes the screen as it does for other logins.
                    viewModel.exchangeFacebookToken(loginResult)
                }

                override fun onCancel() {
                    Log.e("response FB", "Login Cancel")
                }

                override fun onError(exception: FacebookException?) {
                    Log.e("response Fb", "Login Error ${exception?.message}")
                    // Uses App.context rather than the fragment context for the toast.
                    Toast.makeText(App.context, "Error: ${exception?.message}", Toast.LENGTH_SHORT).show()
                }
            }))
    }

}
