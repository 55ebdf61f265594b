/*
 * TWITTER login holding an authorization code, its verifier and optional account.
 */
package com.draviza.sdk.twitter

import com.draviza.sdk.model.LoginType

data class LoginTypeTwitterX(
    var account: String?=null,
    var twitterXAuthCode: String,
    var twitterXCodeVerifier : String
) : LoginType("TWITTER")
