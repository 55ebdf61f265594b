/*
 * Mobile login request; account is set from mobile at construction, then changes independently.
 */
package com.draviza.sdk.model

data class PhoneType(var countryCode: String, var mobile: String, var password: String?, var scenes: String) : LoginType(OpenType.MOBILE) {
    var verifyCode: String? = null
    var account: String = mobile
}
