/*
 * Runs a Google sign-in and hands the result to LoginOperation.returnBack as a LoginTypeGoogle.
 * loginDetail reuses a cached result if there is one; otherwise it asks ProviderInstaller to
 * update the security provider. Once that succeeds, it builds and connects a GoogleApiClient, and
 * onConnected launches the sign-in intent. The host activity must forward results to
 * activityResult, which parses the account, caches it and disconnects the client. If the provider
 * install fails with a resolvable error, an error dialog opens under its own request code. A
 * result on that code marks a retry that runs on the next onPostResume call.
 */
package com.draviza.sdk.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.ShowToast
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.security.ProviderInstaller

class GoogleLogin(
    var activity: Activity
) : LoginOperation(),
    ProviderInstaller.ProviderInstallListener {

    /**
     * Request code for the Play services error dialog; a result with this code sets
     * retryProviderInstall.
     */
    private val ERROR_DIALOG_REQUEST_CODE = 192837
    /**
     * Set by activityResult after the error dialog, then read and cleared by onPostResume.
     */
    private var retryProviderInstall: Boolean = false
    val MAPI_GOOGLE_PLUS_LOGIN_RC = 0x4DA0
    /**
     * Assigned only in doGoogleAccountLogin. A sign-in result arriving before that has run would
     * throw here on disconnect.
     */
    lateinit var mGoogleApiClient: GoogleApiClient

    /**
     * Last successful login; while it is set, loginDetail returns it without starting a new
     * sign-in.
     */
    var loginType: LoginTypeGoogle? = null

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            retryProviderInstall = true
        }

        if (requestCode == MAPI_GOOGLE_PLUS_LOGIN_RC) {
            val result: GoogleSignInResult? =
                data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
            // With no intent data, result is null: this toast shows, and the when below also takes
            // its else branch.
            if (result == null) {
                ShowToast.showToast(activity, activity.getString(R.string.bbg_text_google_login_fail), false)
            }

            when {
                result != null && result.isSuccess -> {
                    val account = result.signInAccount
                    when {
                        // A usable account needs an id. A missing email or display name becomes an
                        // empty string.
                        account != null && account.id != null -> {
                            val loginType = LoginTypeGoogle(account.id!!).apply {
                                email = account.email ?: ""
                                nickname = account.displayName ?: ""
                            }
                            this.loginType = loginType
                            loginType.let {
                                returnBack(loginType)
                            }
                        }
                        else -> {
                            // Sign-in succeeded but there was no account or id; the status code is
                            // appended to the message.
                            ShowToast.showToast(activity, activity.getString(R.string.bbg_text_google_login_fail) + result.status?.statusCode, false)
                        }
                    }
                }
                else -> {
                    ShowToast.showToast(activity, activity.getString(R.string.bbg_text_google_login_fail) + result?.status?.statusCode, false)
                }
            }
            // Runs after every sign-in result, success or failure, so each attempt connects a new
            // client.
            mGoogleApiClient.disconnect()
        }
    }

    override fun loginDetail() {
        loginType?.let {
            returnBack(it)
        } ?: activity.runOnUiThread {
            ProviderInstaller.installIfNeededAsync(activity, this)
        }
    }

    /**
     * Requests email, id and profile on top of the default sign-in; the flow continues in
     * onConnected.
     */
    private fun doGoogleAccountLogin() {
        mGoogleApiClient =
                GoogleApiClient.Builder(activity).addApi(
                    Auth.GOOGLE_SIGN_IN_API,
                    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().requestId().requestProfile().build()
                ).build()

        mGoogleApiClient.registerConnectionCallbacks(object :
            GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                // Signs out first so the sign-in intent asks for an account again instead of
                // reusing the last one.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                val intent: Intent =
                    Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                activity.startActivityForResult(intent, MAPI_GOOGLE_PLUS_LOGIN_RC)
            }

            // The toast reports the suspension cause, then the client is dropped with no retry.
            override fun onConnectionSuspended(cause: Int) {
                ShowToast.showToast(activity, "Google onConnection Suspended:$cause", false)
                mGoogleApiClient.disconnect()
            }
        })
        mGoogleApiClient.connect()
    }

    /**
     * ProviderInstaller callback; the client is built on the UI thread.
     */
    override fun onProviderInstalled() {
        activity.runOnUiThread { doGoogleAccountLogin() }
    }


    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            val availability = GoogleApiAvailability.getInstance()
            if (availability.isUserResolvableError(errorCode)) {
                availability.showErrorDialogFragment(
                    activity,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE
                ) { onProviderInstallerNotAvailable() }
            } else {
                onProviderInstallerNotAvailable()
            }
        } else {
            onProviderInstallerNotAvailable()
        }
        // The loading dialog is dismissed on every failure branch.
        LoadingDialog.dismiss()
    }

    private fun onProviderInstallerNotAvailable() {
    }

    /**
     * Retries the provider install once after the error dialog returned; the flag is cleared
     * whether or not a retry ran.
     */
    fun onPostResume(context: Context) {
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(context, this)
        }
        retryProviderInstall = false
    }
}
