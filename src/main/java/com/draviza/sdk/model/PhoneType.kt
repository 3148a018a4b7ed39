package com.draviza.sdk.model

/**
 * A phone account: country code (digits), number, MD5 password and the PhoneScenes it is for.
 */
class PhoneType(var countryCode: String, var phone: String, passwordMd5: String, var scenes: String) :
    LoginType(OpenType.MOBILE, phone) {
    /**
     * This field is private but still goes out in the JSON; it stays null until setVerifyCode.
     */
    private var verifyCode: String? = null

    init {
        password = passwordMd5
    }

    fun setVerifyCode(code: String) {
        verifyCode = code
    }
}
