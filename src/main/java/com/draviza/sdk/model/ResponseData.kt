package com.draviza.sdk.model

import com.google.gson.JsonElement

/**
 * Every answer of the SDK's server: code 0 is success, any other code is an error whose text
 * ShowToast finds through ResponseCode; data holds the payload.
 */
class ResponseData {
    var code: Int = 0
    var message: String? = null
    /**
     * This may be null. The callers shown read it with ?. before converting it.
     */
    var data: JsonElement? = null
}
