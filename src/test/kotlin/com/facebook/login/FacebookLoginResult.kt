package com.facebook.login

import android.content.Intent
import com.facebook.AccessToken

/**
 * What FacebookActivity would hand back after a successful login: the result for the request that
 * LoginManager put in the started intent (LoginClient's types are package-private, hence this
 * package).
 */
fun facebookLoginResult(started: Intent, token: AccessToken): Intent {
    val request = started.getBundleExtra(LoginFragment.REQUEST_KEY)!!
        .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)
    return Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
}
