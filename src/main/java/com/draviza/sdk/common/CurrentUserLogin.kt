/*
 * Turns the user saved in shared preferences under "sp_current_login_user" into a
 * LoginTypeCurrentUser and passes it to returnBack. Activity results are ignored.
 */
package com.draviza.sdk.common

import android.content.Intent
import com.draviza.sdk.base.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.util.SharePrefUtil

internal class CurrentUserLogin(var activity: BaseActivity) : LoginOperation() {
    override fun loginDetail() {
        val currentLoginUser = SharePrefUtil.readObject(activity, "sp_current_login_user")
        // If the stored object is missing or of another type, an account error toast is shown and
        // returnBack is not called.
        if (currentLoginUser == null || currentLoginUser !is CurrentLoginUser) {
            activity.showErrorToast(activity.getString
            (R.string.bbg_tips_account_exception))
            return
        }

        // account and openType are force-unwrapped, so a stored user with either one null throws
        // here. Nothing happens if returnBack is unset.
        returnBack?.invoke(LoginTypeCurrentUser(currentLoginUser.account!!, currentLoginUser.openType!!)
                .apply {
                    // The stored password is copied only for DRAVIZA accounts that have one;
                    // otherwise it stays empty.
                    if (currentLoginUser.openType!!.equals(OpenType.DRAVIZA, false) && null != currentLoginUser.password) this.password = currentLoginUser.password!!
                })
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
