package com.draviza.sdk.twitter

import com.draviza.sdk.model.LoginType

//UserInfo:收集oauth_access_token和oauth_access_token_secret
data class LoginTypeTwitter(
    var account: String,
    var outhAccessToken: String,
    var outhAccessSecret: String
) : LoginType("TWITTER")
