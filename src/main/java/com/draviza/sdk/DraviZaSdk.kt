/*
 * Exposes the SDK's calls to the game through one shared instance, each taking the calling
 * activity and, in most cases, SDKParams. initSdk has to run first: it fills HttpHeader, whose
 * base URL and fields the server calls here read. Login state lives in SharePrefUtil under fixed
 * keys such as sp_current_login_user and sp_current_refresh_token, which refreshToken, logout,
 * openAccountCenter and submitRoleData read, update or clear. Screens start as activities, server
 * calls go through CommonApiManager.retrofit against BBGApiManager, and outcomes go out through
 * EventPublisher.
 */
package com.draviza.sdk

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.faq.WebFaqActivity
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.pay.PayEntry
import com.draviza.sdk.ui.ProtocolActivity
import com.draviza.sdk.user.Asia2BindActivity
import com.draviza.sdk.user.Asia2LoginActivity
import com.draviza.sdk.user.Asia2RecentActivity
import com.draviza.sdk.user.BBGAccountActivity
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil

/**
 * The SDK's entry. Results reach the game only as events on the registered receivers:
 * init 1/2, login 4/5, pay 7/8/9, logout 13/14, querySkus 3001/3002, refreshToken 4001/4002.
 */
class DraviZaSdk private constructor() {

    fun registerSDKEventReceiver(receiver: SDKEventReceiver?) {
        // A null receiver is ignored; registering the same receiver again adds no second copy, so
        // it is not called twice.
        receiver?.let { EventPublisher.instance().register(it) }
    }

    /**
     * Fills HttpHeader from the app's string settings and starts AppsFlyer with af_key; event 1, or 2
     * when bbg_server_ip is missing.
     */
    fun initSdk(activity: Activity, params: SDKParams?) {
        // Each setting is read by name through PackageUtil; a missing one leaves its HttpHeader
        // field as whatever setting returns.
        fun setting(name: String) = PackageUtil.setting(activity, name)
        val server = setting("bbg_server_ip")
        // Returning here leaves HttpHeader untouched and AppsFlyer unstarted, so server calls made
        // after a failed init have no base URL.
        if (server.isNullOrBlank()) {
            EventPublisher.instance().publish(2, "bbg_server_ip is not set")
            return
        }
        HttpHeader.baseUrl = server
        HttpHeader.gameId = setting("bbg_game_id")
        HttpHeader.packageId = setting("bbg_package_id")
        HttpHeader.channelId = setting("bbg_game_channel")
        HttpHeader.areaId = setting("bbg_game_region")
        // The device id goes into every request, and analytics also read it as deviceId.
        HttpHeader.devUniqueId = DeviceUtil.getUUID(activity)
        HttpHeader.model = Build.MODEL
        HttpHeader.osVersion = Build.VERSION.RELEASE
        HttpHeader.v = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        // AppsFlyer starts only when af_key is set and not blank; otherwise init still succeeds
        // with event 1.
        setting(SDKParamKey.APPSFLYER_KEY)?.takeIf { it.isNotBlank() }?.let {
            AppsFlyerLib.getInstance().init(it, null, activity.applicationContext)
            AppsFlyerLib.getInstance().start(activity.applicationContext)
        }
        // Published last, so receivers of event 1 see HttpHeader already filled.
        EventPublisher.instance().publish(1)
    }

    fun login(activity: Activity, params: SDKParams?) {
        // Remembered accounts open the recent-accounts screen; otherwise the login modes of the
        // setting bbg_game_login.
        val remembered = SharePrefUtil.readObject(activity, "sp_remember_user_list")
        // Only a non-empty List counts as remembered accounts; an empty list, another type or
        // nothing opens the plain login screen.
        activity.startActivity(
            Intent(
                activity, if (remembered is List<*> && remembered.isNotEmpty()) {
                    Asia2RecentActivity::class.java
                } else {
                    Asia2LoginActivity::class.java
                }
            )
        )
        // Until the agreements are confirmed, their dialog opens above the login screen.
        if (SharePrefUtil.readObject(activity, "sp_agreement_key") != true) {
            // Started after the login screen, so it opens on top of it. Any stored value other
            // than true, including a missing one, opens it again.
            activity.startActivity(Intent(activity, ProtocolActivity::class.java))
        }
    }

    fun refreshToken(activity: Activity, params: SDKParams?) {
        // A stored value that is not a String counts as no token.
        val token = SharePrefUtil.readObject(activity, "sp_current_refresh_token") as? String
        // Both the refresh token and the saved user must exist; otherwise event 4002 is published
        // without a server call.
        if (token == null || SharePrefUtil.readObject(activity, "sp_current_login_user") == null) {
            EventPublisher.instance().publish(4002, "no user is logged in")
            return
        }
        CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
            api = BBGApiManager.service.refreshToken(token)
            onSuccess {
                // The new access token is read from the answer's data object under accessToken.
                val accessToken = it.data!!.asJsonObject.get("accessToken").asString
                // Set first, so every later request carries the new token even if no saved user is
                // found to update.
                HttpHeader.accessToken = accessToken
                (SharePrefUtil.readObject(activity, "sp_current_login_user")
                        as? CurrentLoginUser)?.let { user ->
                    user.accessToken = accessToken
                    // The saved user is written back with the new token, so the next app start
                    // reads it.
                    SharePrefUtil.saveObject(activity, "sp_current_login_user", user)
                }
                EventPublisher.instance().publish(4001, accessToken)
            }
            // The code and message are joined with a space; for example code 500 with message
            // "timeout" publishes "500 timeout".
            onFailed { code, message -> EventPublisher.instance().publish(4002, "$code $message") }
        }
    }

    fun logout(activity: Activity, params: SDKParams?) {
        // With no saved user, nothing is cleared and event 14 goes out.
        if (SharePrefUtil.readObject(activity, "sp_current_login_user") == null) {
            EventPublisher.instance().publish(14, "no user is logged in")
            return
        }
        // The remembered-accounts list and the agreement flag are kept, so the next login opens
        // the recent-accounts screen without the agreements dialog.
        for (key in listOf("sp_current_login_user", "sp_current_refresh_token", "sp_role_info")) {
            SharePrefUtil.clearObject(activity, key)
        }
        // Cleared so later requests no longer carry the logged-out user's tokens.
        HttpHeader.accessToken = null
        HttpHeader.refreshToken = null
        EventPublisher.instance().publish(13)
    }

    fun submitRoleData(activity: Activity, params: SDKParams) {
        // The role is saved before the server call and stays saved whatever the server answers;
        // openCustomerService falls back to it.
        SharePrefUtil.saveObject(
            activity, "sp_role_info", SubmitRoleInfo(
                params["role_id"] as? String, params["role_name"] as? String,
                params["zone_id"] as? String, params["zone_name"] as? String
            )
        )
        // The whole params map is posted as the body. No event is published; a failure is only
        // logged.
        CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
            api = BBGApiManager.service.submitRole(params)
            onFailed { code, message -> LogUtil.e("submitRoleData: $code $message") }
        }
    }

    fun openAccountCenter(activity: Activity, params: SDKParams?) {
        // Own accounts have their own account centre.
        val user = SharePrefUtil.readObject(activity, "sp_current_login_user")
        // With no saved user, or one that is not a CurrentLoginUser, the bind screen opens.
        activity.startActivity(
            Intent(
                activity, if ((user as? CurrentLoginUser)?.openType == OpenType.DRAVIZA) {
                    BBGAccountActivity::class.java
                } else {
                    Asia2BindActivity::class.java
                }
            ).putExtra("sdk_params", params)
        )
    }

    fun pay(activity: Activity, params: SDKParams) {
        // Ordering and its events are left to PayEntry.
        PayEntry.pay(activity, params)
    }

    fun querySkus(activity: Activity, params: SDKParams) {
        PayEntry.querySkus(activity, params)
    }

    fun openCustomerService(activity: Activity, params: SDKParams?) {
        // Without role keys the page uses the role saved by submitRoleData ("sp_role_info").
        activity.startActivity(
            Intent(activity, WebFaqActivity::class.java)
                .putExtra("sdk_params", params ?: SDKParams())
        )
    }

    companion object {
        /**
         * The constructor is private, so this is the only instance and defaultSdk always returns
         * it.
         */
        private val sdk = DraviZaSdk()

        @JvmStatic
        fun defaultSdk(): DraviZaSdk = sdk
    }
}
