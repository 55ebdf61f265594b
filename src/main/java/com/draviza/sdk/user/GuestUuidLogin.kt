/*
 * Logs a user in as a guest, either with the account saved from an earlier login or with the
 * device UUID. goToLogin shows the loading dialog and sends the login type as a Gson JSON tree to
 * uuidLogin. On success it parses the returned user and publishes a user-id event, a registration
 * event when the user is new, and a login-success event. It also saves the user under the
 * preference key that loginDetail reads, so later calls reuse that account.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson
import com.google.gson.JsonElement

open class GuestUuidLogin(var activity: Activity, var isFinishActivity: Boolean = false) :
    LoginOperation() {
    override fun loginDetail() {
        // Null, or any stored value that is not a CurrentLoginUser, falls through to a fresh login
        // with the device UUID.
        val userInfo = SharePrefUtil.readObject(activity, "sp_current_login_user")
        if (userInfo is CurrentLoginUser) {
            val loginType = LoginTypeUuidGuest(userInfo.account.toString())
            // The stored id is sent as userUid, while a login with the device UUID leaves it null.
            loginType.userUid = userInfo.id
            goToLogin(loginType)
        } else {
            getAccountAndLogin()
        }

    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * It is open so a subclass can supply the account another way, and the default sends the
     * device UUID.
     */
    open fun getAccountAndLogin() {
        val loginType = LoginTypeUuidGuest(DeviceUtil.getUUID(activity))
        goToLogin(loginType)
    }

    fun goToLogin(loginType: LoginType) {
        LoadingDialog.show(activity)

        with(CommonApiManager) {
            retrofit<ResponseData> {
                api = CommonApiManager.service.uuidLogin(Gson().toJsonTree(loginType))
                onSuccess {
                    val info: CurrentLoginUser =
                        Gson().fromJson(it.data as JsonElement, CurrentLoginUser::class.java)
                    EventPublisher.instance().publish(SDKEventKey.ON_SDK_FIREBASE_USER_ID, info.id.toString())
                    // The registration event fires only when the server reports isCreate as 1, and
                    // it records the user's openType under "from".
                    if (info.isCreate == 1) {
                        EventPublisher.instance().publish(
                            SDKEventKey.ON_SDK_EVENT_LOG,
                            activity,
                            "event_complete_registration",
                            Bundle().apply {
                                putString("from", info.openType)
                            }
                        )
                    }
                    // This key must match the one read in loginDetail, or the next login will not
                    // reuse this account.
                    SharePrefUtil.saveObject(activity, "sp_current_login_user", info)
                    EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, info.userUid, info.accessToken)
                    // The dialog is dismissed and the activity closed only when the caller passed
                    // isFinishActivity as true.
                    if (isFinishActivity) {
                        LoadingDialog.dismiss()
                        activity.finish()
                    }

                }
                // On failure the activity stays open and the login-failed event carries the message
                // with the code in parentheses.
                onFailed { code, message ->
                    ShowToast.showNetError(activity, code)
                    EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_FAILED, "$message ($code)")

                }
            }
        }


    }

}
