/*
 * A LoginOperation whose loginDetail passes the constructor's account and password to returnBack
 * as LoginTypeBBG.
 */
package com.draviza.sdk.bbg

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation

class BBGLogin(
    var activity: Activity, var account: String, var pwd: String
) : LoginOperation() {
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun loginDetail() {
        returnBack.invoke(LoginTypeBBG(account, pwd))
    }

}
