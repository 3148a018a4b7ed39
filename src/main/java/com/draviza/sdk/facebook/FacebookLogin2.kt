/*
 * Runs the same Facebook login flow as FacebookLogin but makes no Graph request: the access token
 * string alone becomes a LoginTypeFacebook2. When isInherit is set, the result is also marked as a
 * guest whose account is the device UUID. The result is cached in loginType and reused on later
 * calls. Results must again be forwarded through activityResult.
 */
package com.draviza.sdk.facebook

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.DeviceUtil
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * isInherit defaults to false, which gives a plain Facebook login with no guest fields.
 */
class FacebookLogin2(var activity: Activity, var isInherit: Boolean = false) :
    LoginOperation() {
    val MAPI_FACEBOOK_LOGIN_RC = 0xface
    var loginType: LoginTypeFacebook2? = null
    var callbackManager = CallbackManager.Factory.create()

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MAPI_FACEBOOK_LOGIN_RC) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun loginDetail() {
        if (FacebookSdk.isInitialized()) {
            if (loginType != null) {
                returnBack.invoke(loginType!!)
                return
            }

            // Inside the anonymous callback object, this refers to the callback, so self keeps a
            // reference to the outer instance for assigning loginType and calling returnBack.
            val self = this
            val loginManager = LoginManager.getInstance()
            loginManager.logOut()
            loginManager.logInWithReadPermissions(activity, listOf("email"))
            loginManager.defaultAudience = DefaultAudience.FRIENDS
            loginManager.loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // Only the raw token string is stored; no profile data is fetched.
                    self.loginType = LoginTypeFacebook2(loginResult.accessToken.token)
                    if (isInherit) {
                        // For an inherited login the type becomes GUEST and the account is
                        // whatever DeviceUtil.getUUID returns for this activity.
                        self.loginType!!.openType = OpenType.GUEST
                        self.loginType!!.account = DeviceUtil.getUUID(activity)
                    }
                    // This is always true here, because loginType was assigned above.
                    if (self.loginType != null)
                        self.returnBack.invoke(self.loginType!!)
                }

                override fun onCancel() {
                    // Here a cancelled login shows the failure toast; FacebookLogin ignores a
                    // cancel.
                    ShowToast.showToast(
                        self.activity,
                        activity.getString(R.string.bbg_text_facebook_login_fail),
                        false
                    )
                }

                override fun onError(exception: FacebookException) {
                    ShowToast.showToast(activity, exception.message ?: "", false)
                }
            })
        } else {
            ShowToast.showToast(activity, "Facebook sdk not initialized", false)
            // As in FacebookLogin, the caller must call loginDetail again once initialization is
            // done.
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }
    }
}
