/*
 * Wraps each authentication call to the remote API in a suspend function that turns the outcome
 * into a Result. Every method builds a string-keyed map of form fields and passes it to one
 * EtnomediaApi call. It then suspends on await() for the reply and returns Result.Success holding
 * the parsed body. Any Exception thrown along the way is printed and returned as Result.Error, so
 * callers branch on the Result type instead of catching. The methods share no state; only
 * changePassword reads a stored token from Prefs.
 */
package kg.etnomedia.repositories

import kg.etnomedia.models.AuthResponse
import kg.etnomedia.models.FacebookAuthResponse
import kg.etnomedia.models.OTPResponse
import kg.etnomedia.models.RestoreResponse
import kg.etnomedia.models.Result
import kg.etnomedia.network.EtnomediaApi
import kg.etnomedia.utils.Prefs
import okhttp3.ResponseBody

/**
 * Keeps no state of its own beyond the injected API client.
 */
class AuthRepository(private val api: EtnomediaApi) {

    /**
     * The phone number is sent twice, as both username and phone. The password is also copied into
     * c_password, so the confirmation field always matches the password here.
     */
    suspend fun registerByPhone(phone: String, password: String): Result<AuthResponse> {
        return try {
            val response = api.registerByPhoneAsync(
                HashMap<String, String>().apply {
                    put("username", phone)
                    put("phone", phone)
                    put("password", password)
                    put("c_password", password)
                    // The country is fixed to KG, and registerByEmail sends the same value;
                    // callers cannot choose another.
                    put("country", "KG")
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            // The stack trace is only printed; the exception itself goes back to the caller inside
            // Result.Error.
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Mirrors registerByPhone, with the email placed under both username and email.
     */
    suspend fun registerByEmail(email: String, password: String): Result<AuthResponse> {
        return try {
            val response = api.registerByEmailAsync(
                HashMap<String, String>().apply {
                    put("username", email)
                    put("email", email)
                    put("password", password)
                    put("c_password", password)
                    put("country", "KG")
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * The value passed as email is sent under the username key, the same key that the register
     * methods fill with the email or the phone.
     */
    suspend fun signIn(email: String, password: String): Result<AuthResponse> {
        return try {
            val response = api.signInAsync(
                HashMap<String, String>().apply {
                    put("username", email)
                    put("password", password)
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Sends the phone and code together; the reply is parsed as an AuthResponse, the same type
     * that registration and sign-in return.
     */
    suspend fun checkCode(phone: String, code: String): Result<AuthResponse> {
        return try {
            val response = api.checkCodeAsync(
                HashMap<String, String>().apply {
                    put("phone", phone)
                    put("code", code)
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun sendOTP(phone: String): Result<OTPResponse> {
        return try {
            val response = api.sendOTPAsync(
                HashMap<String, String>().apply {
                    put("phone", phone)
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Builds the same one-key body as sendOTP but calls a different endpoint; both replies are
     * parsed as OTPResponse.
     */
    suspend fun checkPhone(phone: String): Result<OTPResponse> {
        return try {
            val response = api.checkPhoneAsync(
                HashMap<String, String>().apply {
                    put("phone", phone)
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * restoreByEmail and restoreByPhone both call restoreAsync; only the key in the body, email or
     * phone, tells the two requests apart.
     */
    suspend fun restoreByEmail(email: String): Result<RestoreResponse> {
        return try {
            val response = api.restoreAsync(
                HashMap<String, String>().apply {
                    put("email", email)
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun restoreByPhone(phone: String): Result<RestoreResponse> {
        return try {
            val response = api.restoreAsync(
                HashMap<String, String>().apply {
                    put("phone", phone)
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * The map is typed String to Any because user_id is an Int while the other two fields are
     * strings. The raw ResponseBody is returned unparsed.
     */
    suspend fun resetPassword(userId: Int, code: String, newPassword: String): Result<ResponseBody> {
        return try {
            val response = api.resetPasswordAsync(
                HashMap<String, Any>().apply {
                    put("user_id", userId)
                    put("code", code)
                    put("new_password", newPassword)
                }
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun changePassword(oldPassword: String, newPassword: String, newPasswordRepeat: String): Result<ResponseBody> {
        return try {
            // The token from Prefs goes as a second argument next to the body. The repeated
            // password is sent as given, with no local check that it matches the new one.
            val response = api.changePasswordAsync(
                HashMap<String, String>().apply {
                    put("old_password", oldPassword)
                    put("new_password", newPassword)
                    put("new_password_repeat", newPasswordRepeat)
                },
                Prefs.instance.getTokenForRequest()
            ).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun signInFacebook(token: String): Result<FacebookAuthResponse> {
        return try {
            // The token is passed straight through, together with the fixed second argument 1; the
            // reply is parsed as FacebookAuthResponse.
            val response = api.authFacebookAsync(token, 1).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun signInGoogle(token: String): Result<FacebookAuthResponse> {
        return try {
            // Has the same shape as signInFacebook, and the Google reply is also parsed as
            // FacebookAuthResponse.
            val response = api.authGoogleAsync(token, 1).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }
}
