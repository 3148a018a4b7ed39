/*
 * Rebuilds a credential from the saved user and refresh token so the account can log in again
 * without any screen.
 */
package com.draviza.sdk.common

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.SharePrefUtil

/** Logs the saved user in again, with no screen, by its saved refresh token. */
class CurrentUserLogin(var activity: Activity) : LoginOperation() {
    override fun loginDetail() {
        val user = SharePrefUtil.readObject(activity, "sp_current_login_user") as? CurrentLoginUser
        // With no saved user, the credential falls back to GUEST with a null account.
        returnBack(LoginType(user?.openType ?: OpenType.GUEST, user?.account).apply {
            // A missing or non-string token is sent as an empty string.
            refreshToken = SharePrefUtil.readObject(activity, "sp_current_refresh_token") as? String ?: ""
        })
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
