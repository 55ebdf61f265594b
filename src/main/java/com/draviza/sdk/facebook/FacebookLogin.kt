/*
 * Runs a Facebook login followed by two Graph API requests, then passes a LoginTypeFacebook to
 * returnBack. loginDetail starts the login and registers the callback, but that callback fires
 * only if activityResult forwards the result to callbackManager. On success, the profile request
 * supplies email and name, and a second request supplies token_for_business, which becomes the
 * account. The result is cached in loginType, so later loginDetail calls return it at once.
 */
package com.draviza.sdk.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.ShowToast
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject

internal class FacebookLogin(var activity: Activity) : LoginOperation() {
    // Request code of the Facebook login activity result
    val MAPI_FACEBOOK_LOGIN_RC = 0xface
    var callbackManager: CallbackManager = CallbackManager.Factory.create()
    var loginType: LoginTypeFacebook? = null

    /**
     * Only results carrying MAPI_FACEBOOK_LOGIN_RC reach callbackManager; other request codes are
     * ignored.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MAPI_FACEBOOK_LOGIN_RC) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun loginDetail() {
        if (FacebookSdk.isInitialized()) {
            // A cached result skips the whole login flow.
            loginType?.also {
                returnBack!!(it)
                return
            }
            LoginManager.getInstance().run {
                // Logging out first clears any current Facebook session before the new login
                // starts.
                logOut()
                logInWithReadPermissions(activity, listOf("email"))
                defaultAudience = DefaultAudience.FRIENDS
                loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
                registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        getFacebookDetailInfo(loginResult.accessToken)
                    }

                    // Cancelling does nothing, so returnBack is not called and no toast appears.
                    override fun onCancel() {
                    }

                    override fun onError(exception: FacebookException) {
                        ShowToast.showToast(activity, exception.message ?: "", false)
                    }
                })
            }
        } else {
            // This call only starts SDK initialisation and does not log in. A later loginDetail
            // call is needed.
            ShowToast.showToast(activity, "Facebook sdk not initialized", false)
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }

    }

    private fun getFacebookDetailInfo(accessToken: AccessToken) {
        // When the profile response arrives, its callback sends a second request for
        // token_for_business using the current access token.
        val request = GraphRequest.newMeRequest(accessToken){ profile, response ->
            val bundle = Bundle().apply { putString("fields", "token_for_business") }
            val callback = GraphRequest.Callback {
                val token = it.jsonObject?.optString("token_for_business")
                // optString returns an empty string rather than null for a missing field, so token
                // is null only when jsonObject is null. In that case a failure toast is shown and
                // loginType stays unset.
                if (it.jsonObject == null || token == null) {
                    ShowToast.showToast(activity, activity.getString(R
                            .string.bbg_text_facebook_login_fail), false)
                    return@Callback
                }
                // A missing profile or missing fields fall back to empty strings below.
                val email = profile?.optString("email")
                val name = profile?.optString("name")
                loginType = LoginTypeFacebook(token).apply {
                    this.email = email ?: ""
                    this.nickName = name ?: ""
                }
                returnBack!!(loginType!!)
            }
            GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me?fields=token_for_business",
                    bundle,
                    HttpMethod.GET,
                    callback)
                    .executeAsync()
        }
        // These fields decide what the profile object passed to the first request's callback
        // contains.
        val parameters = Bundle().apply { putString("fields", "id, first_name, name, last_name, email") }
        request.run {
            setParameters(parameters)
            executeAsync()
        }
    }
}
