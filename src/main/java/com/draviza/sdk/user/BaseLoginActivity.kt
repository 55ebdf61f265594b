/*
 * Runs the SDK's login and account-binding flow from an activity that the back button can't close.
 * goToLogin shows a loading dialog and lets a LoginOperation produce a login type. That type is
 * posted as JSON to either the bind endpoint or the login endpoint. After a successful bind it
 * asks the user to confirm, then logs in again with the same operation. After a successful login
 * it stores the user and tokens in shared preferences, publishes login events and finishes;
 * activity results go to the operation kept from the last call.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.BaseViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class BaseLoginActivity : BaseActivity() {
    /**
     * Holds what doLogin returned in the latest goToLogin call, so that onActivityResult can pass
     * results of screens started by the operation back to it.
     */
    var loginOperation: LoginOperation? = null
    /**
     * Bundle key under which onSaveInstanceState writes isBindAccount.
     */
    val isBindKey = "isBindAccount"
    var isBindAccount: Boolean = false

    override fun onBackPressed() {
        //禁止返回
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(isBindKey, isBindAccount)
    }

    /**
     * The isBindAccount parameter, not the field of the same name, picks the endpoint and the
     * success branch; this method leaves the field unchanged.
     */
    fun goToLogin(loginOperation: LoginOperation, isBindAccount: Boolean) {
        LoadingDialog.show(this)
        this.loginOperation = loginOperation.doLogin { loginType ->
            CommonApiManager.retrofit(CommonApiManager) {
                api = (
                    if (isBindAccount) {
                        CommonApiManager.service.bindAccount(Gson().toJsonTree(loginType))
                    } else {
                        CommonApiManager.service.login(Gson().toJsonTree(loginType))
                    }
                )
                onSuccess {
                    val currentUser =
                        Gson().fromJson(it.data as JsonElement, CurrentLoginUser::class.java)
                    // The dialog can't be cancelled, so the only way on is OK, which calls
                    // goToLogin again with the same operation and false, turning a finished bind
                    // into a normal login.
                    if (isBindAccount) {
                        AlertDialog.Builder(this@BaseLoginActivity)
                            .setTitle(getString(R.string.bbg_text_bind_account_success))
                            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                                //重新登录
                                goToLogin(loginOperation, false)
                            }.setCancelable(false)
                            .create().show()
                    } else {//登录
                        EventPublisher.instance().publish(SDKEventKey.ON_SDK_FIREBASE_USER_ID, currentUser.id.toString())
                        // An isCreate of 1 marks a newly registered account; it is logged as a
                        // registration event with the open type as its source.
                        if (currentUser.isCreate == 1) {
                            EventPublisher.instance().publish(
                                SDKEventKey.ON_SDK_EVENT_LOG,
                                this@BaseLoginActivity, "event_complete_registration", Bundle().apply {
                                    putString("from", currentUser.openType)
                                }
                            )
                        }

                        // For DRAVIZA accounts the account name becomes the nick name and is
                        // posted to the shared view model. The password is copied from the stored
                        // previous user only when that user is also a DRAVIZA account.
                        if (currentUser.openType == OpenType.DRAVIZA) {
                            currentUser.nickName = currentUser.account
                            ViewModelProvider(this@BaseLoginActivity).get(BaseViewModel::class.java).saveString.postValue(currentUser.account)
                            //获取本地保存的user，使用本地保存的密码
                            SharePrefUtil.readObject(
                                this@BaseLoginActivity,
                                "sp_current_login_user"
                            )?.let { lastUser ->
                                if (lastUser is CurrentLoginUser && lastUser.openType == OpenType.DRAVIZA) {
                                    currentUser.password = lastUser.password
                                }
                            }
                        }

                        //检查用户是否需要实名认证
                        if (isCnArea && !currentUser.auth && currentUser.openType == OpenType.DEVICE) {//未认证，而且是游客登录就弹出实名认证
                            startActivity(Intent().setClassName(this@BaseLoginActivity, "com.draviza.sdk.user.NameCertificationActivity"))
                            showToast(getString(R.string.bbg_text_not_auth_real_name))
                        }
                        // Saving comes after the password copy, so the stored record keeps the
                        // password for the next login.
                        SharePrefUtil.saveObject(
                            this@BaseLoginActivity,
                            "sp_current_login_user",
                            currentUser
                        )
                        SharePrefUtil.saveObject(
                            this@BaseLoginActivity,
                            "sp_current_access_token",
                            currentUser.accessToken!!
                        )
                        SharePrefUtil.saveObject(
                            this@BaseLoginActivity,
                            "sp_current_refresh_token",
                            currentUser.refreshToken!!
                        )

                        // Login success goes out under two keys with different argument orders:
                        // userUid then access token, and access token then uid.
                        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, currentUser.userUid, currentUser.accessToken)
                        EventPublisher.instance().publish(
                            SDKEventKey.ON_LOGIN_SUCCESS_USERID,
                            currentUser.accessToken,
                            currentUser.uid
                        )
                        finish()
                    }
                }
                // The error is shown with its code in brackets; for ACCOUNT_BIND_EXIST the server
                // text is replaced by the local account-exists string.
                onFailed { code, msg ->
                    val errorMsg = if (code == ResponseCode.ACCOUNT_BIND_EXIST) {
                        msg.replace(msg, getString(R.string.bbg_tips_account_exist))
                    } else {
                        msg
                    }
                    showToast("$errorMsg ($code)")
                    // Only a failed plain login clears the saved user and role info, then
                    // dismisses the dialog and recreates the activity on the main thread so the
                    // login screen starts fresh. A failed bind only shows the toast.
                    if (!isBindAccount) {
                        SharePrefUtil.clearObject(
                            this@BaseLoginActivity,
                            "sp_current_login_user"
                        )
                        SharePrefUtil.clearObject(
                            this@BaseLoginActivity,
                            "sp_role_info"
                        )
                        //login account failed
                        GlobalScope.launch(Dispatchers.Main) {
                            LoadingDialog.dismiss()
                            recreate()
                        }
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Before any goToLogin call there is no operation, and the result is dropped.
        loginOperation?.activityResult(requestCode, resultCode, data)
    }
}
