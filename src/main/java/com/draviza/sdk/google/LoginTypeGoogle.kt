/*
 * Google login type carrying an account, plus mutable nickname and email.
 */
package com.draviza.sdk.google

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

data class LoginTypeGoogle(var account: String): LoginType(OpenType.GOOGLE) {
    var nickname = ""
    var email = ""
}
