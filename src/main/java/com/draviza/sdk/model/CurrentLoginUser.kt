package com.draviza.sdk.model

import java.io.Serializable

/**
 * The logged-in user, built by Gson from the login response and kept in the preferences
 * (sp_current_login_user, sp_remember_user_list).
 */
class CurrentLoginUser : Serializable {
    var id: String? = null
    var userId: String? = null
    var uid: String? = null
    var userUid: String? = null
    var isCreate: Int = 0
    var openType: String? = null
    var nickName: String? = null
    var account: String? = null
    var password: String? = null
    var auth: Boolean = false
    var accessToken: String? = null
    var refreshToken: String? = null
    var timestamp: String? = null
    var mobile: String? = null
    var email: String? = null
    /**
     * Gson uses the no-arg constructor here, so an absent birthday stays empty, but an explicit
     * null in the JSON still sets null.
     */
    var birthday: String = ""
    var adult: Boolean = false
    var authStatus: AuthStatus? = null
}
