/*
 * Runs the app's account operations (phone or email registration, sign-in, one-time code send and
 * check, phone check, password restore, reset and change, and Google or Facebook token exchange)
 * through AuthRepository and publishes the outcome as LiveData for the screens to observe. Most
 * methods follow the same path. They set dataLoading, launch a coroutine and call the repository
 * inside withContext(Dispatchers.IO), then update LiveData back in the coroutine's own context. A
 * Result.Success goes to an operation-specific LiveData, and a Result.Error always goes to the
 * shared error LiveData from BaseViewModel. Every path that yields a signed-in user saves that
 * user to Prefs before posting it to user.
 */
package kg.etnomedia.ui.auth

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import kg.etnomedia.App
import kg.etnomedia.di.BaseViewModel
import kg.etnomedia.models.Result
import kg.etnomedia.models.User
import kg.etnomedia.repositories.AuthRepository
import kg.etnomedia.utils.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthViewModel(internal val repository: AuthRepository) : BaseViewModel() {

    /**
     * Posted by both registration methods, signIn and the two social token exchanges, each time
     * after Prefs.saveUser has stored the same object, so an observer reacting to it can already
     * read the saved user.
     */
    val user = MutableLiveData<User>()
    /**
     * Each of these Boolean results is only ever set to true, and only on success. Nothing in this
     * class resets them, so they carry no "false" outcome; failures arrive through error instead.
     */
    val sendOTPResponse = MutableLiveData<Boolean>()
    val checkCodeResponse = MutableLiveData<Boolean>()
    val checkPhoneResponse = MutableLiveData<Boolean>()
    /**
     * Unlike the Boolean results, the restore methods publish the User object from the repository
     * response.
     */
    val restoreByPhoneResponse = MutableLiveData<User>()
    val restoreByEmailResponse = MutableLiveData<User>()
    val resetPasswordResponse = MutableLiveData<Boolean>()
    val changePasswordResponse = MutableLiveData<Boolean>()

    /**
     * Registration, signIn, and the other request methods below share one shape. Loading is
     * switched on synchronously before the coroutine starts, so the UI reflects it even before the
     * IO call is scheduled.
     */
    fun registerByPhone(phone: String, password: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) {
                repository.registerByPhone(phone, password)
            }
            // Cleared before branching on the result, so loading ends on both the success and the
            // error path.
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    Prefs.instance.saveUser(result.data.user)
                    user.value = result.data.user
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    fun registerByEmail(email: String, password: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) {
                repository.registerByEmail(email, password)
            }
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    Prefs.instance.saveUser(result.data.user)
                    user.value = result.data.user
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    fun signIn(username: String, password: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) {
                repository.signIn(username, password)
            }
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    Prefs.instance.saveUser(result.data.user)
                    user.value = result.data.user
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    /**
     * The only signal of a valid code is checkCodeResponse turning true. A rejected code leaves it
     * unchanged and sets error.
     */
    fun checkCode(phone: String, code: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) {
                repository.checkCode(phone, code)
            }
            dataLoading.value = false
            when(result) {
                is Result.Success -> {
                    checkCodeResponse.value = true
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    fun sendOTP(phone: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) {
                repository.sendOTP(phone)
            }
            dataLoading.value = false
            when(result) {
                is Result.Success -> {
                    sendOTPResponse.value = true
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    fun checkPhone(phone: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) {
                repository.checkPhone(phone)
            }
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    checkPhoneResponse.value = true
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    /**
     * Posts result.data.user from the response, with no Prefs write, so restoring does not sign
     * the user in.
     */
    fun restoreByEmail(email: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) { repository.restoreByEmail(email) }
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    restoreByEmailResponse.value = result.data.user
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    fun restoreByPhone(phone: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) { repository.restoreByPhone(phone) }
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    restoreByPhoneResponse.value = result.data.user
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    /**
     * Takes a numeric userId along with the code, so the caller must already hold an id, for
     * example from a user posted by a restore method.
     */
    fun resetPassword(userId: Int, code: String, newPassword: String) {
        dataLoading.value = true
        launch {
            val result = withContext(Dispatchers.IO) { repository.resetPassword(userId, code, newPassword) }
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    resetPasswordResponse.value = true
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    /**
     * Passes both new-password fields through unchanged. Nothing here compares newPassword with
     * newPasswordRepeat.
     */
    fun changePassword(oldPassword: String, newPassword: String, newPasswordRepeat: String) {
        dataLoading.value = true
        launch {
            val result =
                withContext(Dispatchers.IO) { repository.changePassword(oldPassword, newPassword, newPasswordRepeat) }
            dataLoading.value = false
            when (result) {
                is Result.Success -> {
                    changePasswordResponse.value = true
                }
                is Result.Error -> {
                    error.value = result.exception
                }
            }
        }
    }

    /**
     * Unlike the other methods, this one does synchronous work before launching. getResult throws
     * ApiException when the Google sign-in Intent carries a failure, and the catch below handles
     * that case. Exceptions raised later inside the launched coroutine are not caught by this try.
     */
    fun exchangeGoogleToken(data: Intent?) {
        try {
            dataLoading.value = true
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            // Logs only whether a server auth code is present, never its value.
            Log.e("Google Login", "id: ${if (account?.serverAuthCode != null) "<received>" else null}")
            // This JSON of profile fields is only logged. The repository receives just the
            // idToken.
            val json = JSONObject()
            json.put("id", account?.id)
            json.put("email", account?.email)
            json.put("displayName", account?.displayName)
            json.put("familyName", account?.familyName)
            json.put("givenName", account?.givenName)
            json.put("photoUrl", account?.photoUrl)
            Log.e("json", "$json")
            launch {
                // A null account or null idToken ends loading silently, without setting error, so
                // observers get no failure signal for these cases.
                if (account == null) {
                    dataLoading.value = false
                    return@launch
                }
                val idToken = account.idToken
                if (idToken == null) {
                    dataLoading.value = false
                    return@launch
                }
                Log.e("idToken", "idToken received")
                val result = withContext(Dispatchers.IO) { repository.signInGoogle(idToken) }
                // The social sign-in responses expose the user as result.data.data, not
                // result.data.user as the phone and email flows do.
                when(result) {
                    is Result.Success -> {
                        Log.e("Login", "Success ${result.data.data}")
                        Prefs.instance.saveUser(result.data.data)
                        user.value = result.data.data
                    }
                    is Result.Error -> {
                        error.value = result.exception
                        Log.e("Login", "Error: ")
                        result.exception.printStackTrace()
                    }
                }
                // Unlike the other flows, loading is cleared only after the user or error has been
                // posted.
                dataLoading.value = false
            }
        } catch (e: ApiException) {
            e.printStackTrace()
            Toast.makeText(App.context, "Error: ${e.statusCode} ${e.message}", Toast.LENGTH_SHORT).show()
            Log.e("Google Login", "failed code=" + e.statusCode + " ${e.message}")
            dataLoading.value = false
        }
    }

    /**
     * A null loginResult, such as a cancelled Facebook login, ends loading without any error.
     */
    fun exchangeFacebookToken(loginResult: LoginResult?) {
        dataLoading.value = true
        launch {
            if (loginResult == null) {
                dataLoading.value = false
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                // Only the Facebook access token string is sent; the repository exchanges it for
                // the app's own user.
                repository.signInFacebook(loginResult.accessToken.token)
            }
            dataLoading.value = false

            when(result) {
                is Result.Success -> {
                    Log.e("Login", "Success ${result.data.data}")
                    Prefs.instance.saveUser(result.data.data)
                    user.value = result.data.data
                }
                is Result.Error -> {
                    error.value = result.exception
                    Log.e("Login", "Error: ")
                    result.exception.printStackTrace()
                }
            }
            // dataLoading is also cleared before the when, so both writes set the same false
            // value.
            dataLoading.value = false
        }
    }

}
