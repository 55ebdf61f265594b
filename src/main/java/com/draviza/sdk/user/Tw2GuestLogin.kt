/*
 * A LoginOperation for guest sign-in: loginDetail immediately passes a new Tw2GuestType to
 * returnBack, and activity results are ignored.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent

import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.Tw2GuestType

/**
 * 游客登录
 */
open class Tw2GuestLogin(
    var activity: Activity,
    var isInherit: Boolean = false
) :
    LoginOperation() {
    override fun loginDetail() {
        returnBack(Tw2GuestType())
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
