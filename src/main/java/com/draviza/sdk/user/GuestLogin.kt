/*
 * Logs in as a guest without opening any screen: it hands returnBack a guest login type built from
 * guest, which defaults to the device unique id as text.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginTypeGuest

class GuestLogin(activity: Activity, var guest: String = HttpHeader.devUniqueId.toString()) : LoginOperation() {
    override fun loginDetail() {
        returnBack.invoke(LoginTypeGuest(guest))
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
