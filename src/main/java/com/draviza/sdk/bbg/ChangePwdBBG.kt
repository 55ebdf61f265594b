/*
 * Mutable password-change holder; every field starts as an empty string.
 */
package com.draviza.sdk.bbg

class ChangePwdBBG {
    var password: String = ""
    var newPassword: String = ""
    var oldPhoneValidatedToken: String = ""
}
