package com.draviza.sdk.api

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.common.CurrentUserLogin
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.facebook.FacebookLogin2
import com.draviza.sdk.google.GoogleLogin2
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.naver.NaverLogin
import com.draviza.sdk.twitter.TwitterLogin
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.user.BaseLoginActivity
import com.draviza.sdk.user.GuestLogin
import com.draviza.sdk.user.Tw2PhoneLogin
import com.draviza.sdk.user.Tw2PhoneRegister
import com.google.gson.JsonElement
import retrofit2.Call

/**
 * Starts the sign-in of each account kind for login or binding, runs the phone dialogs, and reads
 * what the current account has bound.
 */
object ConnectAccount {
    /** Published once BindingStatus holds what the server answered. */
    const val BINDING_STATUS = 6002

    /** The sign-in running now; it gets the next activity result. */
    private var operation: LoginOperation? = null

    /**
     * Replaces any sign-in still waiting, whose result is then never delivered. returnBack is set
     * first because BBGLogin and CurrentUserLogin call it synchronously.
     */
    fun start(operation: LoginOperation, result: (Any?) -> Unit) {
        this.operation = operation
        operation.returnBack = result
        operation.loginDetail()
    }

    /** Logs the saved user in again with its refresh token. */
    fun login(activity: BaseActivity) {
        (activity as BaseLoginActivity).goToLogin(CurrentUserLogin(activity), false)
    }

    /**
     * The activity must be a BaseLoginActivity, or the cast throws. An unlisted type falls back to
     * guest login.
     */
    fun login(activity: BaseActivity, type: String) {
        (activity as BaseLoginActivity).goToLogin(provider(activity, type), false)
    }

    fun bindAccount(activity: BaseActivity, type: String) {
        // The sign-in's result goes to the bind call instead of a login.
        start(provider(activity, type)) { bind(activity, it) }
    }

    fun bind(activity: BaseActivity, credential: Any?) {
        // The credential must not be null.
        call(activity, BBGApiManager.service.bind(credential!!)) { obtainBindingStatus(activity) }
    }

    fun unbindAccount(activity: BaseActivity, type: String) {
        call(activity, BBGApiManager.service.unbind(type)) { obtainBindingStatus(activity) }
    }

    /**
     * Opens the phone dialog for the scenes. A registered or reset phone goes back to the open
     * phone-login dialog; a bound or unbound one refreshes the binding status.
     */
    fun phoneOperate(activity: BaseActivity, scenes: String) {
        // Kept so the success step can reach the same dialog.
        val dialog = Tw2PhoneRegister(activity, scenes)
        start(dialog) { phone ->
            call(activity, BBGApiManager.service.phone(phone!!)) {
                // REGISTER and PWD return to phone login via saveCache; the other scenes refresh
                // the binding status.
                if (scenes == PhoneScenes.REGISTER || scenes == PhoneScenes.PWD) {
                    dialog.saveCache()
                } else {
                    obtainBindingStatus(activity)
                }
                // Closed only on success; on failure the dialog stays open behind the toast.
                dialog.dismissDialog()
            }
        }
    }

    fun obtainBindingStatus(activity: BaseActivity) {
        call(activity, BBGApiManager.service.bindingStatus()) { data ->
            val bound = data?.takeIf { it.isJsonObject }?.asJsonObject
            // A JSON null or a missing key reads as not bound.
            fun name(type: String) = bound?.get(type)?.takeUnless { it.isJsonNull }?.asString
            BindingStatus.FACEBOOK = name(OpenType.FACEBOOK)
            BindingStatus.GOOGLE = name(OpenType.GOOGLE)
            BindingStatus.HUAWEI = name(OpenType.HUAWEI)
            BindingStatus.MOBILE = name(OpenType.MOBILE)
            BindingStatus.TWITTER = name(OpenType.TWITTER)
            BindingStatus.NAVER = name(OpenType.NAVER)
            // Published after every field is set, so receivers read the complete state.
            EventPublisher.instance().publish(BINDING_STATUS)
        }
    }

    /**
     * Hands the result to the running sign-in once: screens that forward it twice (their own
     * override and BaseLoginActivity's) reach it only the first time.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val running = operation ?: return
        // Cleared before delivery, so a sign-in started from within activityResult is kept.
        operation = null
        running.activityResult(requestCode, resultCode, data)
    }

    private fun provider(activity: BaseActivity, type: String): LoginOperation = when (type) {
        OpenType.GOOGLE -> GoogleLogin2(activity)
        OpenType.FACEBOOK -> FacebookLogin2(activity)
        OpenType.NAVER -> NaverLogin(activity)
        OpenType.TWITTER -> TwitterLogin(activity)
        OpenType.MOBILE -> Tw2PhoneLogin(activity)
        else -> GuestLogin(activity)
    }

    /** Runs one account call; an error answer is shown as a toast. */
    fun call(activity: Activity, request: Call<ResponseData>, success: (JsonElement?) -> Unit) {
        CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
            api = request
            onSuccess { success(it.data) }
            // Only the code reaches the toast. On failure success never runs, so callers' dialogs
            // stay open.
            onFailed { code, _ -> ShowToast.showNetError(activity, code) }
        }
    }
}
