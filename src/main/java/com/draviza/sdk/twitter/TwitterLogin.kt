package com.draviza.sdk.twitter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.draviza.sdk.base.R
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.PackageUtil

/** An X sign-in by the authorization code of X's OAuth 2 page, which the server exchanges. */
class LoginTypeTwitter(var code: String) : LoginType(OpenType.TWITTER)

/**
 * X sign-in: opens X's authorization page in TwitterWebActivity with the client id of the string
 * setting bbg_twitter_client_id, and hands back the code that the page's redirect carries.
 */
class TwitterLogin(var activity: Activity) : LoginOperation() {
    /**
     * activityResult matches this value, because it receives every result of the screen.
     */
    private val requestCode = 0x7e1

    override fun loginDetail() {
        // A missing setting gives an empty client_id. The redirect must be the address
        // TwitterWebActivity catches.
        val url = "https://x.com/i/oauth2/authorize?response_type=code" +
                "&client_id=${Uri.encode(PackageUtil.setting(activity, "bbg_twitter_client_id") ?: "")}" +
                "&redirect_uri=${Uri.encode(TwitterConfig.x_redirect_uri)}" +
                "&scope=tweet.read%20users.read&state=login&code_challenge=login&code_challenge_method=plain"
        activity.startActivityForResult(
            Intent(activity, TwitterWebActivity::class.java).putExtra("web_url", url), requestCode
        )
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of other requests are left to the other operations.
        if (requestCode != this.requestCode) return
        val code = data?.getStringExtra("code")
        // A cancel, or a result without a code, shows the failure toast and never calls
        // returnBack.
        if (resultCode == Activity.RESULT_OK && code != null) {
            returnBack(LoginTypeTwitter(code))
        } else {
            ShowToast.showToast(activity, activity.getString(R.string.bbg_login_twitter_fail), false)
        }
    }
}
