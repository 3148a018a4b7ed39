/*
 * Signs the user in with Facebook using the email read permission, then runs two chained Graph
 * requests to gather the profile and a token_for_business value, and passes the resulting
 * LoginTypeFacebook to returnBack. The successful result is cached in loginType, so later
 * loginDetail calls hand it back without a new login. The host activity must forward its results
 * to activityResult, or the login callback never runs. When the SDK is not yet initialized, the
 * call only starts initialization and must be repeated.
 */
package com.draviza.sdk.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.ShowToast
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLogin(var activity: Activity) : LoginOperation() {
    /**
     * Only activity results with this request code are passed on to callbackManager; any other
     * code is ignored.
     */
    val MAPI_FACEBOOK_LOGIN_RC = 0xface
    var loginType: LoginTypeFacebook? = null
    /**
     * One manager per instance: the same object is given to registerCallback and to
     * onActivityResult, which is how a result reaches the registered callback.
     */
    var callbackManager = CallbackManager.Factory.create()

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MAPI_FACEBOOK_LOGIN_RC) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun loginDetail() {
        if (FacebookSdk.isInitialized()) {
            if (loginType != null) {
                // loginType is set only after both Graph requests succeed, so this shortcut
                // returns a complete earlier result.
                returnBack.invoke(loginType!!)
                return
            }

            val loginManager = LoginManager.getInstance()
            // Logging out first drops any current Facebook session, so the login below starts
            // without the previous token.
            loginManager.logOut()
            loginManager.logInWithReadPermissions(activity, listOf("email"))
            loginManager.defaultAudience = DefaultAudience.FRIENDS
            loginManager.loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
            // The callback is registered on the shared LoginManager after the login call, and each
            // call that reaches this point registers a new one in place of the previous one.
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    getFacebookDetailInfo(loginResult.accessToken)
                }

                // A cancelled login shows nothing and never calls returnBack.
                override fun onCancel() {
                }

                override fun onError(exception: FacebookException) {
                    // A null exception message becomes an empty toast.
                    ShowToast.showToast(activity, exception.message ?: "", false)
                }
            })
        } else {
            ShowToast.showToast(activity, "Facebook sdk not initialized", false)
            // Initialization does not retry the login; the caller has to call loginDetail again
            // afterwards.
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }
    }

    /**
     * The first request fetches the user's profile; its callback then sends a second request for
     * token_for_business, using the current access token rather than the one passed in.
     */
    private fun getFacebookDetailInfo(accessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(accessToken) { user, _ ->
            val currentAccessToken = AccessToken.getCurrentAccessToken()
            val parameters = Bundle()
            parameters.putString("fields", "token_for_business")
            GraphRequest(
                currentAccessToken,
                "/me?fields=token_for_business",
                parameters,
                HttpMethod.GET,
                { response ->
                    val tokenForBusiness = response.jsonObject?.optString("token_for_business")

                    // optString gives an empty string for a missing key, so tokenForBusiness is
                    // null only when jsonObject itself is null.
                    if (response.jsonObject == null || tokenForBusiness == null) {
                        ShowToast.showToast(
                            activity,
                            activity.getString(R.string.bbg_text_facebook_login_fail),
                            false
                        )
                        return@GraphRequest
                    }
                    // user is null when the first request returned no object; email and name then
                    // become empty strings.
                    val userEmail = user?.optString("email")
                    val userName = user?.optString("name")
                    val facebookInfo = LoginTypeFacebook(tokenForBusiness)
                    facebookInfo.setEmail(userEmail ?: "")
                    facebookInfo.setNickName(userName ?: "")
                    loginType = facebookInfo
                    returnBack.invoke(facebookInfo)
                }).executeAsync()
        }

        val parameters = Bundle()
        // Several fields are requested, but the callback above reads only email and name.
        parameters.putString("fields", "id, first_name, name, last_name, email")
        request.parameters = parameters
        // Only this first request is started here; the second one and returnBack follow
        // asynchronously.
        request.executeAsync()
    }
}
