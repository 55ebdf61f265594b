/*
 * Runs the same Google sign-in flow as GoogleLogin, but asks for an ID token for a web client id.
 * It returns a LoginTypeGoogle2 built from that token through returnBack. The order is
 * loginDetail, provider install, client connect, the sign-in intent from onConnected, then
 * activityResult, which caches the result and disconnects. With isInherit set, the result is
 * marked OpenType.GUEST and carries DeviceUtil.getUUID as its account. The host activity must
 * forward activity results and call onPostResume, so a provider install can be retried after the
 * Play services error dialog.
 */
package com.draviza.sdk.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.DeviceUtil
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.security.ProviderInstaller

/**
 * isInherit only changes the fields set on a successful login in activityResult.
 */
class GoogleLogin2(
    var activity: Activity,
    var isInherit: Boolean = false
) : LoginOperation(), ProviderInstaller.ProviderInstallListener {

    /**
     * Cached result; while it is set, loginDetail returns it instead of signing in again.
     */
    var loginType: LoginTypeGoogle2? = null
    private val ERROR_DIALOG_REQUEST_CODE = 192837
    /**
     * Set when the error-dialog request code comes back; cleared by onPostResume.
     */
    private var retryProviderInstall: Boolean = false
    val MAPI_GOOGLE_PLUS_LOGIN_RC = 0x4DA0
    /**
     * Assigned only in doGoogleAccountLogin, and disconnected after each sign-in result.
     */
    lateinit var mGoogleApiClient: GoogleApiClient

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            retryProviderInstall = true
        }

        if (requestCode == MAPI_GOOGLE_PLUS_LOGIN_RC) {
            val result = data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
            // Missing intent data gives a null result: this toast shows, then the else branch
            // below shows another.
            if (result == null) {
                ShowToast.showToast(
                    activity,
                    activity.getString(R.string.bbg_text_google_login_fail),
                    false
                )
            }

            when {
                result != null && result.isSuccess -> {
                    val account = result.signInAccount
                    when {
                        // Success alone is not enough; the account must carry an ID token.
                        // Otherwise the toast blames the client id.
                        account != null && account.idToken != null -> {
                            val loginType = LoginTypeGoogle2(account.idToken!!)
                            // The guest marking and device UUID account are added on top of the
                            // token.
                            if (isInherit) {
                                loginType.openType = OpenType.GUEST
                                loginType.account = DeviceUtil.getUUID(activity)
                            }
                            this.loginType = loginType
                            loginType.let {
                                returnBack(loginType)
                            }
                        }
                        else -> ShowToast.showToast(
                            activity,
                            activity.getString(R.string.bbg_text_google_login_fail) + "client_id is error",
                            false
                        )
                    }
                }
                else -> ShowToast.showToast(
                    activity,
                    activity.getString(R.string.bbg_text_google_login_fail) + ":${result?.status?.statusCode}",
                    false
                )
            }
            // Every sign-in result ends the client's connection, whatever the outcome.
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
     * Looks up a string resource id by name at runtime. Resources.getIdentifier returns 0 when no
     * such resource exists.
     */
    fun getStringId(context: Context, name: String?): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    private fun doGoogleAccountLogin() {
        mGoogleApiClient =
                GoogleApiClient.Builder(activity).addApi(
                    Auth.GOOGLE_SIGN_IN_API,
                    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(activity.getString(getStringId(activity, "default_web_client_id")))
                        .requestEmail()
                        .build()
                ).build()

        mGoogleApiClient.registerConnectionCallbacks(object :
            GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                // Clearing the signed-in account makes the intent prompt for an account on each
                // attempt.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                val intent: Intent =
                    Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                activity.startActivityForResult(intent, MAPI_GOOGLE_PLUS_LOGIN_RC)
            }

            // After the toast reports the cause, the client is disconnected with no retry.
            override fun onConnectionSuspended(cause: Int) {
                ShowToast.showToast(activity, "Google onConnection Suspended:$cause", false)
                mGoogleApiClient.disconnect()
            }
        })
        // Connecting is asynchronous; the sign-in intent is launched from onConnected.
        mGoogleApiClient.connect()
    }

    override fun onProviderInstalled() {
        // ProviderInstaller callback; the client is built and connected on the UI thread.
        activity.runOnUiThread { doGoogleAccountLogin() }
    }


    /**
     * A resolvable error shows the Play services dialog under ERROR_DIALOG_REQUEST_CODE, and its
     * result later triggers the retry.
     */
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
        // Dismissed on every failure branch, including after the error dialog is shown.
        LoadingDialog.dismiss()
    }

    private fun onProviderInstallerNotAvailable() {
    }

    /**
     * Host activity calls this on resume. It reinstalls only when the error dialog's result was
     * seen, then clears the flag.
     */
    fun onPostResume(context: Context) {
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(context, this)
        }
        retryProviderInstall = false
    }
}
