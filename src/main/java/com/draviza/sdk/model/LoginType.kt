package com.draviza.sdk.model

/**
 * What a LoginOperation hands back: the account kind and the proof of it. It goes to the server
 * as JSON with all the fields of its class.
 */
open class LoginType(var openType: String, var account: String? = null) {
    /** MD5 of the password, for accounts that have one. */
    var password: String? = null

    /** Set when the saved user logs in again with its refresh token. */
    var refreshToken: String? = null
}
