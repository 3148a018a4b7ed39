package com.draviza.sdk

import android.app.Activity
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.model.SDKParams

/**
 * The SDK's entry. Results reach the game only as events on the registered receivers:
 * init 1/2, login 4/5, pay 7/8/9, logout 13/14, querySkus 3001/3002, refreshToken 4001/4002.
 */
class DraviZaSdk private constructor() {

    fun registerSDKEventReceiver(receiver: SDKEventReceiver?) {
        receiver?.let { EventPublisher.instance().register(it) }
    }

    fun initSdk(activity: Activity, params: SDKParams?) {
        // OWNER: core helper (issue 4)
    }

    fun login(activity: Activity, params: SDKParams?) {
        // OWNER: login helper (issue 6)
    }

    fun refreshToken(activity: Activity, params: SDKParams?) {
        // OWNER: login helper (issue 6)
    }

    fun logout(activity: Activity, params: SDKParams?) {
        // OWNER: login helper (issue 6)
    }

    fun submitRoleData(activity: Activity, params: SDKParams) {
        // OWNER: login helper (issue 6)
    }

    fun openAccountCenter(activity: Activity, params: SDKParams?) {
        // OWNER: login helper (issue 6)
    }

    fun pay(activity: Activity, params: SDKParams) {
        // OWNER: pay helper (issue 7)
    }

    fun querySkus(activity: Activity, params: SDKParams) {
        // OWNER: pay helper (issue 7)
    }

    fun openCustomerService(activity: Activity, params: SDKParams?) {
        // OWNER: faq helper (issue 8)
    }

    companion object {
        private val sdk = DraviZaSdk()

        @JvmStatic
        fun defaultSdk(): DraviZaSdk = sdk
    }
}
