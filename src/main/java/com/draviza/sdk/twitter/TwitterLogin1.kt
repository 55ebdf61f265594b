/*
 * Signs a user in through Twitter's OAuth 1.0a exchange. loginDetail fetches a request token and
 * opens TwitterWebActivity on the authorize page. activityResult then takes the token and verifier
 * that the web screen pulls from the callback URL, trades them for access credentials and passes
 * them to returnBack. Each network failure shows a toast and closes the host activity.
 */
package com.draviza.sdk.twitter

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.TwitterApi2Manager
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.LogUtil

class TwitterLogin1(var activity: Activity, var isInheritTwitter: Boolean) : LoginOperation() {

    /**
     * Request code that tags the web screen launch; activityResult ignores results that carry any
     * other code.
     */
    val request = 140
    override fun loginDetail() {
        CommonApiManager.retrofit(TwitterApi2Manager) {
            api = (TwitterApi2Manager.service.requestToken())
            onSuccess {
                val data = it.data["body"].asString
                val response: List<String> = data.replace("body:", "").split("&")
                // Only the value of the first pair is kept, so the token must come first. For
                // "body:oauth_token=abc&oauth_token_secret=xyz", the prefix is dropped, the split
                // gives ["oauth_token=abc", ...], and "abc" is used.
                val oAuthToken = response[0].split("=")[1]
                activity.startActivityForResult(
                    Intent(activity, TwitterWebActivity::class.java)
                        .putExtra(
                            "web_url",
                            "https://api.twitter.com/oauth/authorize?oauth_token=$oAuthToken"
                        ),
                    request
                )
            }
            onFailed { code, msg ->
                LogUtil.d(msg.toString())
                // As with a failed exchange below: the toast, then the host activity closes.
                ShowToast.showToast(activity, msg, false)
                activity.finish()
            }
        }
    }


    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A null Intent or a non-OK code, as when the web screen is closed without a redirect,
        // ends here with no callback.
        if (requestCode == request && resultCode == Activity.RESULT_OK && (data != null)) {
            // The web screen always puts the denied key, but its value is non-null only when the
            // callback URL carried it.
            if (data.getStringExtra("denied") != null) {
                ShowToast.showToast(
                    activity, activity.getString(
                        R.string.draviza_twitter_login_fail,
                        540102
                    ), false
                )
                activity.finish()
                return
            }
            val oauthToken = data.getStringExtra("oauth_token")
            val oauthVerifier = data.getStringExtra("oauth_verifier")
            CommonApiManager.retrofit(TwitterApi2Manager) {
                api = (
                    TwitterApi2Manager.service
                        .accessToken(TwitterConfig.consumerKey, oauthToken!!, oauthVerifier!!)
                )
                onSuccess {
                    val data = it.data["body"].asString
                    val pairs = data.replace("body:", "").split("&")
                    val map:MutableMap<String,String> = HashMap()
                    for (pair in pairs){
                        // A repeated key keeps its last value, and a pair without '=' throws on
                        // index 1.
                        map[pair.split("=")[0]] = pair.split("=")[1]
                    }

                    // Each !! throws if the exchange body lacks that key.
                    val screenName = map["screen_name"]!!
                    val userId = map["user_id"]!!
                    val token = map["oauth_token"]!!
                    val oauthTokenSecret = map["oauth_token_secret"]!!
                    // Inherit mode passes the device UUID with the token pair instead of the
                    // screen name.
                    if (isInheritTwitter) {
                        returnBack.invoke(
                            InheritTypeTwitter(DeviceUtil.getUUID(activity),
                                outhAccessToken = token,
                                outhAccessSecret = oauthTokenSecret)
                        )
                    } else {
                        returnBack.invoke(
                            LoginTypeTwitter(screenName, token, oauthTokenSecret)
                        )
                    }
                }
                onFailed { code, msg ->
                    ShowToast.showToast(activity, msg, false)
                    activity.finish()
                }
            }
        }
    }
}
