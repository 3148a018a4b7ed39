package com.draviza.sdk.user

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.BaseViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A login screen: runs a LoginOperation and logs in on the server with what it hands back.
 * Success keeps the user and publishes event 4 (userUid, token); failure publishes event 5.
 */
open class BaseLoginActivity : BaseActivity() {

    /** With isBind the credential is bound to the current account instead of logged in. */
    fun goToLogin(operation: LoginOperation, isBind: Boolean) {
        // start runs the operation; the callback gets the credential the operation hands back.
        ConnectAccount.start(operation) {
            if (isBind) ConnectAccount.bind(this, it) else login(operation, it)
        }
    }

    private fun login(operation: LoginOperation, credential: Any?) {
        CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
            // The credential must not be null here, or this throws.
            api = BBGApiManager.service.login(credential!!)
            onSuccess { loginSuccess(operation, Gson().fromJson(it.data, CurrentLoginUser::class.java)) }
            onFailed { code, message ->
                ShowToast.showNetError(this@BaseLoginActivity, code)
                // Event 5 carries the code and the message joined by one space.
                EventPublisher.instance().publish(5, "$code $message")
            }
        }
    }

    /**
     * Keeps the user as the current one and first in the remembered list, then closes this screen.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loginSuccess(operation: LoginOperation, user: CurrentLoginUser) {
        // The US locale keeps the digits and format the same whatever the device language is.
        user.timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        HttpHeader.accessToken = user.accessToken
        HttpHeader.refreshToken = user.refreshToken
        SharePrefUtil.saveObject(this, "sp_current_login_user", user)
        // The refresh token is also kept under its own key.
        SharePrefUtil.saveObject(this, "sp_current_refresh_token", user.refreshToken)
        val remembered = SharePrefUtil.readObject(this, "sp_remember_user_list") as? MutableList<CurrentLoginUser>
            ?: ArrayList()
        // Removing the old entry first means each userUid appears once and the latest login comes
        // first.
        remembered.removeAll { it.userUid == user.userUid }
        remembered.add(0, user)
        SharePrefUtil.saveObject(this, "sp_remember_user_list", remembered)
        // Only a phone login has a cache to save and a dialog to close.
        if (operation is Tw2PhoneLogin) {
            operation.saveCache()
            operation.dismissDialog()
        }
        // Users without an account name are not posted.
        user.account?.let { ViewModelProvider(this)[BaseViewModel::class.java].saveString.value = it }
        // The event is published only after the user and tokens are stored.
        EventPublisher.instance().publish(4, user.userUid, user.accessToken)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of screens opened for a sign-in come back here and are passed on to
        // ConnectAccount.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }
}
