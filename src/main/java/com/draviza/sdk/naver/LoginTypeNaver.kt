/*
 * Carries a Naver access token as a login type tagged "NAVER".
 */
package com.draviza.sdk.naver

import com.draviza.sdk.model.LoginType

data class LoginTypeNaver(
    var naverToken: String
) : LoginType("NAVER")
