/*
 * Runs a Naver login. loginDetail initializes the Naver SDK with a client id, secret and app name
 * looked up by resource name, then starts authentication with a callback. On success the access
 * token is wrapped in LoginTypeNaver and handed to returnBack; failures and errors end in a toast
 * instead.
 */
package com.draviza.sdk.naver

import android.app.Activity
import android.content.Intent

import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.ShowToast
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.EncryptedPreferences
import com.navercorp.nid.oauth.OAuthLoginCallback

class NaverLogin(var activity: Activity) : LoginOperation() {

    override fun loginDetail() {
        // getStringId returns 0 when no string of that name exists, and getString(0) then throws
        // Resources.NotFoundException.
        val clientId = activity.getString(getStringId(activity, "bbg_naver_clientId"))
        val clientSecret = activity.getString(getStringId(activity, "bbg_naver_clientSecret"))
        NaverIdLoginSDK.initialize(
            activity, clientId,
            clientSecret,
            activity.getString(getStringId(activity, "app_name"))
        )

        try {
            // A failure here is only printed; authentication still goes ahead.
            EncryptedPreferences.setContext(activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val callback = object : OAuthLoginCallback {
            override fun onSuccess() {
                // A success without a token is routed to onFailure, so the user sees a toast and
                // returnBack is not called.
                val token = NaverIdLoginSDK.getAccessToken() ?: run {
                    this.onFailure(
                        14741, "naver accessToken is null"
                    )
                    return
                }

                returnBack(LoginTypeNaver(token))

            }

            // The toast shows the SDK's last error description, or the message passed in when
            // the SDK has none; never the httpStatus.
            override fun onFailure(httpStatus: Int, message: String) {
                NaverIdLoginSDK.getLastErrorCode().code
                val errorDescription = NaverIdLoginSDK.getLastErrorDescription() ?: message

                ShowToast.showToast(
                    activity,
                    errorDescription
                            + " \n "
                            + activity.getString(R.string.bbg_tips_account_exception),
                    false
                )
            }

            // Errors take the same toast path as failures.
            override fun onError(errorCode: Int, message: String) {
                onFailure(errorCode, message)
            }
        }

        NaverIdLoginSDK.authenticate(activity, callback)
    }

    /**
     * Resolves a string resource id by name in the activity's package at run time.
     */
    private fun getStringId(context: Activity, name: String): Int {
        return context.resources.getIdentifier(
            name,
            "string",
            context.packageName
        )
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

}
