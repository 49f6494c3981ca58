/*
 * Lets a user sign in with a phone number and password, or with a Google or Facebook account, and
 * leaves the screen once the view model reports a user. Each path only gathers credentials or
 * provider results and hands them to AuthViewModel; the fragment reacts to its user, loading and
 * error streams. Google results come back through the activity-result launcher. Facebook results
 * arrive in onActivityResult and go through the shared callbackManager to the callback that
 * loginFacebook registers.
 */
package kg.etnomedia.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kg.etnomedia.App
import kg.etnomedia.R
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.hideKeyboard
import kg.etnomedia.utils.visible
import kotlinx.android.synthetic.main.fragment_login.view.*
import org.koin.android.viewmodel.ext.android.viewModel
import retrofit2.HttpException

class LoginFragment : Fragment(R.layout.fragment_login) {
    private val viewModel: AuthViewModel by viewModel()
    private lateinit var progressDialog: ProgressDialog

    /**
     * Registered in a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires; cancelled or failed Google sign-ins are ignored.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        Log.e("Login", "result: $res")
        if (res.resultCode == Activity.RESULT_OK)
            viewModel.exchangeGoogleToken(res.data)
    }

    /**
     * initView runs first because the dataLoading observer calls progressDialog.show, which would
     * fail on an uninitialised lateinit property.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initView()

        setListeners()
        initViewModel()
    }

    private fun initView() {
        progressDialog = ProgressDialog(requireActivity())

        requireView().textError.gone()
    }

    private fun initViewModel() {
        // Any user emission counts as success: App.instance.initKoin is called, the keyboard is
        // hidden and the fragment pops itself off the back stack.
        viewModel.user.observe(viewLifecycleOwner, Observer {
            App.instance.initKoin()
            hideKeyboard()
            findNavController().navigateUp()
        })

        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            progressDialog.show(it)
        })
        viewModel.error.observe(viewLifecycleOwner, Observer {
            handleError(it)
        })
    }

    private fun handleError(error: Throwable) {
        Log.e("Error", "error: $error")
        // Only an HTTP 401 shows the inline error text; every other failure is just logged.
        if (error is HttpException && error.code() == 401) {
            requireView().textError.visible()
        }
    }

    private fun setListeners() {
        requireView().btnLogin.setOnClickListener {
            signIn()
        }
        requireView().textForgotPassword.setOnClickListener {
            findNavController().navigate(R.id.forgotPasswordFragment)
        }
        requireView().btnGoogle.setOnClickListener {
            loginGoogle()
        }
        requireView().btnFacebook.setOnClickListener {
            loginFacebook()
        }
    }

    private fun loginGoogle() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        val mGoogleSignInClient =
            GoogleSignIn.getClient(this.requireContext(), gso)

        // Signing out first makes Google show the account chooser instead of silently reusing the
        // last account.
        mGoogleSignInClient.signOut()

        val signInIntent = mGoogleSignInClient.getSignInIntent()

        resultLauncher.launch(signInIntent)
    }

    /**
     * Both fields must be non-empty or the method returns without any message; e.g. "
     * +996555123456 " becomes "996555123456", though inner spaces stay.
     */
    private fun signIn() {
        // The phone number is sent without a leading plus sign
        val phone = requireView().editUsername.text.toString()
            .replace("+", "")
            .trim()
        val password = requireView().editPassword.text.toString()

        if (phone.isEmpty()) {
            return
        }
        if (password.isEmpty()) {
            return
        }
        viewModel.signIn(phone, password)
        // Hides a previous 401 message once a new attempt has been sent.
        requireView().textError.gone()
    }

    /**
     * Shared state: loginFacebook registers its callback on this manager, and onActivityResult
     * feeds it every result except request code 100.
     */
    var callbackManager: CallbackManager = CallbackManager.Factory.create()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 is only logged; all other results go to the Facebook SDK.
        if (requestCode == 100) {
            Log.e("Login", "result: $resultCode $data")
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun loginFacebook() {
        val list =
            arrayListOf<String>("email", "public_profile")
        LoginManager.getInstance().logInWithReadPermissions(this, list)
        // The callback is registered after the login call, which still works because the result is
        // delivered later through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                Log.e("response FB", "Login $result")
                viewModel.exchangeFacebookToken(result)
            }

            override fun onCancel() {
                Log.e("response FB", "Login Cancel")
            }

            // Errors are logged and shown in a toast, while a cancel is only logged.
            override fun onError(error: FacebookException?) {
                Log.e("response Fb", "Login Error ${error?.message}")
                Toast.makeText(App.context, "Error: ${error?.message}", Toast.LENGTH_SHORT)
                    .show()
            }

        })
    }
}
