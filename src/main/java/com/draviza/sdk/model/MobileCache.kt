package com.draviza.sdk.model

import java.io.Serializable

/**
 * The last phone login's region, phone and password, kept under "sp_current_mobile_cache".
 */
class MobileCache : Serializable {
    var region: String? = null
    var phone: String? = null
    var password: String? = null
}
