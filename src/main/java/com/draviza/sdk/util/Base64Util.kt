package com.draviza.sdk.util

import android.util.Base64

object Base64Util {
    /**
     * Only the standard alphabet with up to two trailing '=' is accepted; line breaks and URL-safe
     * characters fail.
     */
    private val BASE64 = Regex("[A-Za-z0-9+/]+={0,2}")

    /** True for standard Base64 text that decodes. */
    fun isBase64(text: String): Boolean =
        text.matches(BASE64) && runCatching { decode(text) }.isSuccess

    fun decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)
}
