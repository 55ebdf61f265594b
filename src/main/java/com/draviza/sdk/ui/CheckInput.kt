/*
 * Checks login form input and returns a localized error message, or an empty string when nothing
 * is wrong. errorText is object state shared across all calls.
 */
package com.draviza.sdk.ui

import com.draviza.sdk.bbg.R

object CheckInput {

    var errorText: String = ""

    /**
     * An empty phone sets its message only if errorText is still empty. A region code equal to the
     * placeholder prompt string overwrites it with the select-code message. errorText is not reset
     * here, so the result also carries messages from earlier calls.
     */
    fun checkPhoneParam(
        activity: BaseActivity,
        phone: String,
        regionCode: String
    ): String {
        //手机号为空
        if ((phone.isEmpty()) && errorText.isEmpty()) {
            errorText = activity.getString(R.string.bbg_tips_phone_num_can_not_empty)
        }
        //手机区号未选择
        if (activity.getString(R.string.bbg_tips_phone_area_code) == regionCode) {
            errorText = activity.getString(R.string.bbg_tips_phone_area_code_select)
        }

        return errorText
    }

    /**
     * Checks run in order. An account of only spaces reports the space message, not the empty one.
     * The password is checked only once the account passes, and "" means valid.
     */
    private fun checkAccount(
        activity: BaseActivity,
        account: String,
        password: String
    ): String {
        return when {
            account.contains(" ") -> {
                activity.getString(R.string.bbg_tips_text_contains_space)
            }
            account.isEmpty() -> {
                activity.getString(R.string.bbg_tips_account_format_error)
            }
            password.isEmpty() -> {
                activity.getString(R.string.bbg_tips_password_can_not_empty)
            }
            else -> {
                ""
            }
        }
    }
}
