/*
 * Mutable phone-bind request holder; every field starts as an empty string.
 */
package com.draviza.sdk.bbg

class BindPhoneTypeBBG {
    var countryCode: String = ""
    var mobile: String = ""
    var verifyCode: String = ""
    var oldPhoneValidatedToken: String = "" // 使用手机验证成功返回的token
}
