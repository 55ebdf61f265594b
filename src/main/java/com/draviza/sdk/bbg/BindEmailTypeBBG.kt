/*
 * Mutable email-bind request holder; every field starts as an empty string.
 */
package com.draviza.sdk.bbg

class BindEmailTypeBBG {

    var openType: String = ""
    var email: String = ""
    var code: String = ""
    var oldPhoneValidatedToken: String = "" // 使用邮箱验证成功返回的token
}
