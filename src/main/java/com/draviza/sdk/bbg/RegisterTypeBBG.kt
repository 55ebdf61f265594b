package com.draviza.sdk.bbg

import com.draviza.sdk.model.LoginType

/**
 * Registration details with the "DRAVIZA" login type.
 */
data class RegisterTypeBBG(
    var account: String,
    var password: String,
    var mobile: String,
    var verifyCode: String
) : LoginType("DRAVIZA")
