/*
 * Holds a saved account, its open type and a password that starts empty.
 */
package com.draviza.sdk.common

import com.draviza.sdk.model.LoginType

internal class LoginTypeCurrentUser(saveAccount: String, openType: String) : LoginType(openType) {
    var account: String = saveAccount
    var password: String = ""
}
