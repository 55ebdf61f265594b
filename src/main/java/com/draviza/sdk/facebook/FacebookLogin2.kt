/*
 * Runs a Facebook login and passes a LoginTypeFacebook2 holding the raw access token to
 * returnBack, without any Graph request. When isInherit is true, the result is relabelled as a
 * GUEST login keyed by the device UUID. activityResult must forward results with
 * MAPI_FACEBOOK_LOGIN_RC to callbackManager for the callback to fire. A successful result is
 * cached in loginType and returned directly by later loginDetail calls.
 */
package com.draviza.sdk.facebook

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.DeviceUtil
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

internal class FacebookLogin2(var activity: Activity, var isInherit: Boolean = false) : LoginOperation() {
    // Request code of the Facebook login activity result
    val MAPI_FACEBOOK_LOGIN_RC = 0xface
    var callbackManager: CallbackManager = CallbackManager.Factory.create()
    var loginType: LoginTypeFacebook2? = null

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MAPI_FACEBOOK_LOGIN_RC) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun loginDetail() {
        if (FacebookSdk.isInitialized()) {
            // Once cached, the same token is reused for the life of this object.
            loginType?.also {
                returnBack!!(it)
                return
            }
            LoginManager.getInstance().run {
                logOut()
                logInWithReadPermissions(activity, listOf("email"))
                defaultAudience = DefaultAudience.FRIENDS
                loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
                registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        loginType = LoginTypeFacebook2(loginResult.accessToken.token).apply {
                            // With isInherit, openType becomes GUEST and account comes from the
                            // device, while facebookAccessToken still holds the Facebook token.
                            if (isInherit) {
                                openType = OpenType.GUEST
                                account = DeviceUtil.getUUID(activity)
                            }
                        }
                        loginType?.also {
                            returnBack!!(it)
                        }
                    }

                    // Unlike FacebookLogin, cancelling here shows the failure toast.
                    override fun onCancel() {
                        ShowToast.showToast(activity, activity.getString(R
                                .string.bbg_text_facebook_login_fail), false)
                    }

                    override fun onError(exception: FacebookException) {
                        ShowToast.showToast(activity, exception.message ?: "", false)
                    }
                })
            }
        } else {
            // Only initialisation is started here, and no login follows in this call.
            ShowToast.showToast(activity, "Facebook sdk not initialized", false)
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }

    }

}
