package com.draviza.sdk.area

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.user.BaseLoginActivity
import com.draviza.sdk.user.Tw2RecentActivity

/**
 * Login results for the login and recent-account screens; it registers itself.
 */
open class Tw2LoginReceiver(val activity: BaseLoginActivity) : SDKEventReceiver() {
    /**
     * Registered on construction. The process-wide publisher holds it, and with it the activity,
     * until it is unregistered.
     */
    init {
        EventPublisher.instance().register(this)
    }

    @Subscribe(event = 4)
    fun onLogin() {
        LoadingDialog.dismiss()
        // The login saved the remembered list with this user first and its new tokens; the recent
        // screen must not write its older copy over it when it stops.
        (activity as? Tw2RecentActivity)?.isNeedSave = false
    }

    @Subscribe(event = 5)
    fun onLoginFailed() {
        // A failure only closes the loading dialog; the recent screen still saves its list.
        LoadingDialog.dismiss()
    }
}
