/*
 * Drives Google and Facebook sign-in from the login screen under Robolectric without running
 * either provider's own UI. A tap on a provider button starts an activity for result; the test
 * captures that intent and replies with RESULT_OK and a provider result built from it. signIn then
 * waits for the profile screen and checks that the stored user and the stored session carry the
 * same token. Each test then checks the backend log for the token-exchange request that carries
 * the provider token, and checks the provider prefix of the saved username.
 */
package kg.etnomedia.auth

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.login.facebookLoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kg.etnomedia.R
import kg.etnomedia.shown
import kg.etnomedia.ui.auth.LoginFragment
import kg.etnomedia.ui.profile.ProfileFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sign-in services are not rebuilt: their activity's result is delivered as it would come back. */
@RunWith(RobolectricTestRunner::class)
class SocialLoginTest {

    /**
     * The result builder receives the started intent, so the reply can be built against the
     * request that was actually sent.
     */
    private fun signIn(button: Int, result: (Intent) -> Intent): AuthScreens {
        val s = AuthScreens()
        s.page<LoginFragment>().requireView().click(button)
        // Takes the intent the button started for result, so the reply below is matched to that
        // request.
        val started = shadowOf(s.activity).nextStartedActivityForResult.intent
        // Feeds the reply to the activity as if the provider's activity had finished with
        // RESULT_OK.
        shadowOf(s.activity).receiveResult(started, Activity.RESULT_OK, result(started))
        waitUntil { s.activity.shown is ProfileFragment }
        // Equal tokens show that the saved user and the session token came from the same exchange.
        assertEquals(Prefs.instance.user!!.token, Prefs.instance.token)
        return s
    }

    @Test
    fun googleAccountTokenIsExchanged() {
        // Builds the account from JSON; its tokenId is the value the app must send to the backend
        // as code.
        val account = GoogleSignInAccount.zaa("""{"id":"g1","tokenId":"google-id-token","email":"g@example.com",
            "expirationTime":"4102444800","grantedScopes":[],"obfuscatedIdentifier":"g1"}""")
        val s = signIn(R.id.btnGoogle) { Intent().putExtra("googleSignInAccount", account) }
        assertTrue(s.backend.log.contains("GET /api/users/checkGoogle?code=google-id-token&mobile=1"))
        assertTrue(Prefs.instance.user!!.username.startsWith("google_"))
    }

    /** LoginManager reports a token without granted permissions as a cancel. */
    @Test
    fun facebookAccessTokenIsExchanged() {
        // The token carries the SDK's own application id and both permissions.
        val token = AccessToken("fb-access-token", FacebookSdk.getApplicationId(), "fb1", listOf("email", "public_profile"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val s = signIn(R.id.btnFacebook) { facebookLoginResult(it, token) }
        assertTrue(s.backend.log.contains("GET /api/users/checkFacebook?code=fb-access-token&mobile=1"))
        assertTrue(Prefs.instance.user!!.username.startsWith("facebook_"))
    }
}
