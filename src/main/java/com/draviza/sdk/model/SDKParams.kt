package com.draviza.sdk.model

/**
 * Parameters of an SDK call, keyed by the SDKParamKey strings.
 */
class SDKParams : HashMap<String, Any?>()
