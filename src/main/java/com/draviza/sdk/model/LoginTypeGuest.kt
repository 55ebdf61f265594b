/*
 * Guest login request using the device open type, with an account and optional model.
 */
package com.draviza.sdk.model

data class LoginTypeGuest(var account: String) : LoginType(OpenType.DEVICE) {
    var model: String? = null
}
