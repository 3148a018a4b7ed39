package com.draviza.sdk.facebook

import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/** A Facebook sign-in by its access token, which the server checks. */
class LoginTypeFacebook2(var accessToken: String) : LoginType(OpenType.FACEBOOK)
