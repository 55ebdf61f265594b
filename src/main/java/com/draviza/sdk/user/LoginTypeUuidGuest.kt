/*
 * Guest login request holding an account and an optional userUid, sent as OpenType.GUEST.
 */
package com.draviza.sdk.user

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

data class LoginTypeUuidGuest(
    var account: String,
) : LoginType(OpenType.GUEST) {
    var userUid: String? = null
}
