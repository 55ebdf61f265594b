/*
 * Runs Twitter OAuth sign-in for an activity and hands the result to returnBack. loginDetail
 * initializes Twitter, checks the activity, then authorizes through one TwitterAuthClient shared
 * by all instances; the host must forward activity results to activityResult for that client to
 * complete. Failure shows a toast and finishes the activity.
 */
package com.draviza.sdk.twitter

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.DeviceUtil
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.internal.CommonUtils

//获取twitter的登陆信息
class TwitterLogin(var activity: Activity,var isInheritTwitter:Boolean) : LoginOperation() {

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying the client's own request code are passed on; others are ignored
        // here.
        if (requestCode == twitterAuthClient.requestCode) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun loginDetail() {
        checkTwitterCoreAndEnable()
        checkActivity(activity)
        twitterAuthClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                //userName == account
                val userName = result.data.userName
                val oauthAccessToken = result.data.authToken.token
                val oauthAccessSecret = result.data.authToken.secret
                // isInheritTwitter picks the shape: guest data keyed by the device UUID instead of
                // the Twitter user name.
                if (isInheritTwitter) {
                    returnBack(InheritTypeTwitter(DeviceUtil.getUUID(activity),oauthAccessToken,oauthAccessSecret))
                } else {
                    returnBack(LoginTypeTwitter(userName,oauthAccessToken,oauthAccessSecret))
                }
            }

            override fun failure(exception: TwitterException) {
                ShowToast.showToast(activity,
                    activity.getString(R.string.draviza_twitter_login_fail,
                        540102), false)
                // Finishing the activity ends the flow; returnBack is never called on failure.
                activity.finish()
            }
        })
    }

    private fun checkTwitterCoreAndEnable() {
        try {
            // Runs on every login; exceptions are only logged, so authorization still proceeds.
            Twitter.initialize(activity)//以防未初始化
            TwitterCore.getInstance()
        } catch (e: Exception) {
            Twitter.getLogger().e("Twitter", e.message)
        }
    }

    private fun checkActivity(activity: Activity?) {
        // A null or finishing activity is reported via CommonUtils, which logs or throws
        // IllegalStateException.
        if (activity == null || activity.isFinishing) {
            CommonUtils.logOrThrowIllegalStateException("Twitter",
                "TwitterLoginButton requires an activity " +
                        "Override getActivity to provide the activity for this button.")
        }
    }

    private object SingleInstance {
        /**
         * Created once per process on first access, so every TwitterLogin shares this client and
         * its request code.
         */
        private val instance: TwitterAuthClient = TwitterAuthClient()
        internal fun getInstance(): TwitterAuthClient {
            return instance
        }
    }

    private val twitterAuthClient: TwitterAuthClient
        get() = SingleInstance.getInstance()
}
