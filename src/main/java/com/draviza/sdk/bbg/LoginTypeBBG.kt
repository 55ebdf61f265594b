package com.draviza.sdk.bbg

import com.draviza.sdk.model.LoginType

/**
 * Account and password login with the "DRAVIZA" login type.
 */
data class LoginTypeBBG(
    var account: String,
    var password: String
) : LoginType("DRAVIZA")
