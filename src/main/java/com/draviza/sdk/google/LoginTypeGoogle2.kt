package com.draviza.sdk.google

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/** A Google sign-in by its ID token, which the server checks. */
class LoginTypeGoogle2(var idToken: String) : LoginType(OpenType.GOOGLE)
