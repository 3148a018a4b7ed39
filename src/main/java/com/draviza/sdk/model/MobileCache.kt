package com.draviza.sdk.model

import java.io.Serializable

/**
 * The last phone login's region and phone, kept under "sp_current_mobile_cache"; the password
 * only goes from the register dialog to the open login dialog, and is not kept.
 */
class MobileCache : Serializable {
    /**
     * Both stay null until a phone login has been cached.
     */
    var region: String? = null
    var phone: String? = null
    var password: String? = null
}
