/*
 * Signs a user in through Twitter's OAuth 2.0 authorization-code flow with a plain PKCE challenge.
 * Each instance creates a random state and a challenge once. loginDetail loads the client id and
 * redirect URI into TwitterConfig and opens TwitterWebActivity on the authorize page.
 * activityResult checks the returned state before passing the code and the challenge to
 * returnBack. No token request is made here; the code and the challenge are handed on as they are.
 */
package com.draviza.sdk.twitter

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.Base64Util
import com.draviza.sdk.util.DeviceUtil
import java.util.UUID

class TwitterLoginX(var activity: Activity, var isInheritTwitter: Boolean) : LoginOperation() {
    val request = 140

    /**
     * Looks up a string resource by name at run time. getIdentifier yields 0 when no such string
     * exists, and getString then throws.
     */
    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(
            name,
            "string",
            context.packageName
        )
    }

    /**
     * A fresh value for each instance, so a redirect is accepted only by the same object that
     * opened the page.
     */
    private val state: String = UUID.randomUUID().toString()

    var code_challenge: String
    init {
        val uuid = UUID.randomUUID()
        val bytes = uuid.toString().encodeToByteArray()
        // With code_challenge_method=plain, the challenge also serves as the verifier, which is
        // why this same string travels on with the code.
        code_challenge = Base64Util.encodeToString(bytes)
    }

    override fun loginDetail() {
        // TwitterWebActivity compares redirects against x_redirect_uri, so it must be set here
        // before the page opens.
        TwitterConfig.x_client_id = activity.getString(getStringId(activity,"com.twitter.sdk.android.CLIENT_ID"))
        TwitterConfig.x_redirect_uri = activity.getString(getStringId(activity,"com.twitter.sdk.android.REDIRECT_URI"))
        activity.startActivityForResult(
            Intent(activity, TwitterWebActivity::class.java)
                .putExtra(
                    "web_url",
                    "https://twitter.com/i/oauth2/authorize?response_type=code&client_id=${TwitterConfig.x_client_id}&redirect_uri=${TwitterConfig.x_redirect_uri}&scope=tweet.read%20users.read&state=${state}&code_challenge=${code_challenge}&code_challenge_method=plain"
                ),
            request
        )
    }

    private inner class OnError : Runnable {
        override fun run() {
        }
    }

    private inner class OnTokenAcquired : AccountManagerCallback<Bundle> {
        override fun run(result: AccountManagerFuture<Bundle>) {
            // Get the result of the operation from the AccountManagerFuture.
            try {
                val bundle = result.result
                val token = bundle.getString(AccountManager.KEY_AUTHTOKEN)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == request && resultCode == Activity.RESULT_OK && (data != null)) {
            val code = data.getStringExtra("code")
            val returnedState = data.getStringExtra("state")
            // A missing code, or a state that differs from this instance's own, fails the login
            // with a toast and closes the host activity.
            if (code == null || returnedState != state) {
                ShowToast.showToast(
                    activity, activity.getString(
                        R.string.draviza_twitter_login_fail,
                        540102
                    ), false
                )
                activity.finish()
                return
            }
            // Inherit mode sends the device UUID and marks the login as GUEST; the normal path
            // sends no UUID.
            if (isInheritTwitter) {
                returnBack.invoke(LoginTypeTwitterX(
                    DeviceUtil.getUUID(activity),
                    twitterXAuthCode = code,
                    code_challenge
                ).apply {
                    openType = OpenType.GUEST
                })
            } else {
                returnBack.invoke(
                    LoginTypeTwitterX(
                        null,
                        twitterXAuthCode = code,
                        code_challenge
                    )
                )
            }
        }
    }
}
