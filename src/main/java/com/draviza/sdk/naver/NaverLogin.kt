/*
 * Implements a LoginOperation for Naver: loginDetail initialises the Naver SDK with string
 * resources looked up by name, then authenticates, and on success passes a LoginTypeNaver built
 * from the access token to returnBack. A null token is routed to onFailure, which only shows a
 * toast, so returnBack is not called on any failure path.
 */
package com.draviza.sdk.naver

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.ShowToast
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback

class NaverLogin(var activity: Activity) : LoginOperation() {
    override fun loginDetail() {
        // Each name must exist as a string resource; getIdentifier returns 0 for a missing one,
        // and getString(0) then throws.
        NaverIdLoginSDK.initialize(
            activity,
            activity.getString(getStringId(activity, "bbg_naver_clientId")),
            activity.getString(getStringId(activity, "bbg_naver_clientSecret")),
            activity.getString(getStringId(activity, "app_name"))
        )
        val oAuthLoginCallback = object : OAuthLoginCallback {
            override fun onSuccess() {
                val token = NaverIdLoginSDK.getAccessToken()
                if (token != null) {
                    returnBack.invoke(LoginTypeNaver(token))
                } else {
                    onFailure(
                        14741,
                        "naver accessToken is null"
                    )
                }
            }

            // The toast text comes from the SDK's last error description plus a local message;
            // httpStatus and message do not appear in it.
            override fun onFailure(httpStatus: Int, message: String) {
                NaverIdLoginSDK.getLastErrorCode().code
                val errorDescription: String? = NaverIdLoginSDK.getLastErrorDescription()
                ShowToast.showToast(
                    activity,
                    errorDescription + " \n " + activity.getString(R.string.bbg_tips_account_exception),
                    false
                )
            }

            override fun onError(errorCode: Int, message: String) {
                onFailure(errorCode, message);
            }
        }
        NaverIdLoginSDK.authenticate(activity, oAuthLoginCallback)
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    private fun getStringId(context: Activity, name: String): Int {
        return context.resources.getIdentifier(
            name,
            "string",
            context.packageName
        )
    }

    companion object {
        /**
         * Static, so a logout can run without a login instance.
         */
        fun logout() {
            NaverIdLoginSDK.logout()
        }
    }
}
