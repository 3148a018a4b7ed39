package com.draviza.sdk.area

import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.user.Tw2BindActivity

/** Shows on the account centre what the account has bound after each binding change. */
class Tw2EventReceiver(private val activity: Tw2BindActivity) : SDKEventReceiver() {
    /**
     * Unlike Tw2LoginReceiver, this receiver does not register itself.
     */
    @Subscribe(event = ConnectAccount.BINDING_STATUS)
    fun onBindingStatus() {
        // Runs on the publishing thread; obtainBindingStatus publishes from the main thread.
        activity.updateStatus()
    }
}
