/*
 * Google login type built from an ID token, with optional account.
 */
package com.draviza.sdk.google

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

data class LoginTypeGoogle2(var googleIdToken: String): LoginType(OpenType.GOOGLE) {
    var account: String? = null
}
