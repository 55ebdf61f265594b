/*
 * A Facebook login result whose account holds token_for_business. nickName and email default to
 * empty, and data-class equality compares only account.
 */
package com.draviza.sdk.facebook

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

internal data class LoginTypeFacebook(
        var account: String
): LoginType(OpenType.FACEBOOK) {
    var nickName = ""
    var email = ""
}
