package com.draviza.sdk.model

/**
 * What the current account has bound, as ConnectAccount.obtainBindingStatus last read it: null is
 * unbound, otherwise the name to show.
 */
object BindingStatus {
    /**
     * Each name stays until the next obtainBindingStatus overwrites it.
     */
    var FACEBOOK: String? = null
    var GOOGLE: String? = null
    var HUAWEI: String? = null
    var MOBILE: String? = null
    var TWITTER: String? = null
    var NAVER: String? = null
}
