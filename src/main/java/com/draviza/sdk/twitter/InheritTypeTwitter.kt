/*
 * Guest login result holding an account plus Twitter OAuth token and secret.
 */
package com.draviza.sdk.twitter

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

data class InheritTypeTwitter(
        var account: String,
        var outhAccessToken: String,
        var outhAccessSecret: String
) : LoginType(OpenType.GUEST)
