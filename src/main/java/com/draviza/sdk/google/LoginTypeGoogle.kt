package com.draviza.sdk.google

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/** A Google sign-in by the Google account id. */
class LoginTypeGoogle(var googleId: String) : LoginType(OpenType.GOOGLE) {
    /**
     * Both stay empty unless set, and are sent with the other fields.
     */
    var email: String = ""
    var nickname: String = ""
}
