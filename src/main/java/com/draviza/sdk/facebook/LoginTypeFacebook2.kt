/*
 * A Facebook login result carrying the access token. account is set only for inherited guest
 * logins.
 */
package com.draviza.sdk.facebook

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

internal data class LoginTypeFacebook2(var facebookAccessToken: String):LoginType(OpenType.FACEBOOK) {
   var account: String? = null
}
