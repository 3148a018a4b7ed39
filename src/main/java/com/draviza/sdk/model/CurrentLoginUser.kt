package com.draviza.sdk.model

import java.io.Serializable

/**
 * The logged-in account as the server answers it, kept under "sp_current_login_user" and in the
 * remembered list "sp_remember_user_list".
 */
class CurrentLoginUser : Serializable {
    /**
     * Every field is nullable because the server's answer may leave any of them out.
     */
    var openType: String? = null
    var userUid: String? = null
    var uid: String? = null
    var userId: String? = null
    var accessToken: String? = null
    var refreshToken: String? = null
    var nickName: String? = null
    var mobile: String? = null
    var email: String? = null
    var account: String? = null
    var password: String? = null

    /** Time of the last login, "yyyy-MM-dd HH:mm:ss". */
    var timestamp: String? = null
}
