package com.draviza.sdk.model

/**
 * The kinds of account a user logs in with; the value is what the server and the screens see.
 */
object OpenType {
    /**
     * The values are the strings the server receives, so renaming one changes the request.
     */
    const val GOOGLE = "google"
    const val FACEBOOK = "facebook"
    const val HUAWEI = "huawei"
    const val MOBILE = "mobile"
    const val DRAVIZA = "draviza"
    const val NAVER = "naver"
    const val TWITTER = "twitter"
    const val GUEST = "guest"
}
