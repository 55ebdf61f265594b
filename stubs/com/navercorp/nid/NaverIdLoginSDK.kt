// Stand-in for the Naver login SDK (com.navercorp.nid.NaverIdLoginSDK), not served by any registry. There is no
// Naver here: its one user signs in each time, so authenticate hands back the same access token, derived from the
// client id it was initialized with, kept in EncryptedPreferences until logout. The callback is posted to the main looper; until it runs
// the login is pending, and cancelLogin() ends it as the user's cancel on the Naver login screen.
package com.navercorp.nid

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.navercorp.nid.oauth.EncryptedPreferences
import com.navercorp.nid.oauth.OAuthErrorCode
import com.navercorp.nid.oauth.OAuthLoginCallback
import java.security.MessageDigest

object NaverIdLoginSDK {
    private const val KEY_ACCESS_TOKEN = "access_token"
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var clientId: String? = null
    @Volatile private var clientSecret: String? = null
    @Volatile private var lastErrorCode = OAuthErrorCode.NONE
    @Volatile private var lastErrorDescription: String? = null
    @Volatile private var pending: OAuthLoginCallback? = null

    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
        EncryptedPreferences.setContext(context)
        this.clientId = clientId
        this.clientSecret = clientSecret
    }

    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        val id = clientId
        when {
            id == null -> fail(callback, OAuthErrorCode.NOT_INITIALIZED, "NaverIdLoginSDK.initialize was not called")
            id.isEmpty() || clientSecret.isNullOrEmpty() ->
                fail(callback, OAuthErrorCode.INVALID_CLIENT, "client id or client secret is empty")
            else -> {
                pending = callback
                main.post {
                    if (pending === callback) {
                        pending = null
                        EncryptedPreferences.setString(KEY_ACCESS_TOKEN, "nid-" + sha256Hex(id).take(40))
                        lastErrorCode = OAuthErrorCode.NONE
                        lastErrorDescription = null
                        callback.onSuccess()
                    }
                }
            }
        }
    }

    fun getAccessToken(): String? = EncryptedPreferences.getString(KEY_ACCESS_TOKEN)

    fun getLastErrorCode(): OAuthErrorCode = lastErrorCode

    fun getLastErrorDescription(): String? = lastErrorDescription

    /** The user leaves the Naver login screen: the pending login fails as cancelled. */
    @JvmStatic
    fun cancelLogin() {
        val callback = pending ?: return
        pending = null
        fail(callback, OAuthErrorCode.CLIENT_USER_CANCEL, "user_cancel")
    }

    fun logout() {
        EncryptedPreferences.remove(KEY_ACCESS_TOKEN)
    }

    private fun fail(callback: OAuthLoginCallback, code: OAuthErrorCode, description: String) {
        lastErrorCode = code
        lastErrorDescription = description
        main.post { callback.onFailure(-1, description) }
    }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
