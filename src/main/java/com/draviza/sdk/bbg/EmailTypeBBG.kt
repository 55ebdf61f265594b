package com.draviza.sdk.bbg

import com.draviza.sdk.model.LoginType

/**
 * Email login with the "DRAVIZA" login type.
 */
class EmailTypeBBG(var email: String, var account: String) : LoginType("DRAVIZA")
