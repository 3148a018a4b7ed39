package com.draviza.sdk.naver

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/** A Naver sign-in by its access token, which the server checks. */
class LoginTypeNaver(var accessToken: String) : LoginType(OpenType.NAVER)
