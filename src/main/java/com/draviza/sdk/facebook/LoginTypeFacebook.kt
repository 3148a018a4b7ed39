package com.draviza.sdk.facebook

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/** A Facebook sign-in by the token for business, with the user's e-mail and name. */
class LoginTypeFacebook(var tokenForBusiness: String) : LoginType(OpenType.FACEBOOK) {
    /**
     * This field is private, yet it is still sent, because the JSON carries every field of the
     * class.
     */
    private var email: String = ""
    private var nickname: String = ""

    fun setEmail(email: String) {
        this.email = email
    }

    fun setNickName(name: String) {
        nickname = name
    }
}
