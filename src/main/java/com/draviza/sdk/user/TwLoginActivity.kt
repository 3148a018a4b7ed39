/*
 * Decides how login starts: when a current login user is stored, it logs in straight away with an
 * operation chosen by that user's open type and shows no layout; otherwise it builds the login
 * screen with Facebook, Google, guest and account buttons. Huawei support is reached only through
 * reflection, so its classes need not be present. The Huawei button is added only for the matching
 * game area and only if its class loads.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.bbg.BBGLogin
import com.draviza.sdk.common.CurrentUserLogin
import com.draviza.sdk.facebook.FacebookLogin
import com.draviza.sdk.google.GoogleLogin
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class TwLoginActivity : BaseLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()

    }

    private fun init() {
        // Only a stored value that is a CurrentLoginUser counts; anything else, or nothing, falls
        // through to the login screen.
        val userItem = SharePrefUtil.readObject(this, "sp_current_login_user")
        (userItem as? CurrentLoginUser)?.run {
            when {
                //huawei 场景
                this.openType.equals(OpenType.HUAWEI) -> {
                    huaweiLogin()
                }
                // draviza 场景
                this.openType.equals(OpenType.DRAVIZA) -> {
                    // A saved draviza account must include an account and a password, or this
                    // throws.
                    goToLogin(BBGLogin(this@TwLoginActivity, this.account!!, this.password!!), false)
                }
                else -> {
                    // Every other saved open type, Facebook and Google included, resumes through
                    // CurrentUserLogin.
                    goToLogin(CurrentUserLogin(this@TwLoginActivity), false)
                }

            }
        } ?: run {  //其余场景

            setContentView(R.layout.bbg_activity_tw_login)

            val facebookBtn = com.draviza.sdk.facebook.FacebookButton(this)
            facebookBtn.setOnClickListener { goToLogin(FacebookLogin(this), false) }

            val googleButton = com.draviza.sdk.google.GoogleButton(this)
            googleButton.setOnClickListener { goToLogin(GoogleLogin(this), false) }

            val layout = findViewById<LinearLayout>(R.id.login_mode_layout)

            // A result of 0 is treated as no such string, so the Huawei button is skipped.
            val resourceId = getStringId(this, "bbg_game_area")
            if (resourceId != 0 && getString(resourceId) == "htHuawei") {
                // Reflection failures, such as the class not being found, are logged and the
                // screen is shown without a Huawei button; when it loads, it is added before the
                // Facebook and Google buttons.
                try {
                    val huaweiButton = Class.forName("com.draviza.sdk.huawei.HuaweiButton")
                        .getConstructor(Context::class.java).newInstance(this) as TextView
                    huaweiButton.setOnClickListener { huaweiLogin() }
                    layout.addView(huaweiButton)
                } catch (e: Exception) {
                    LogUtil.e(e.message.toString())
                }
            }
            layout.addView(facebookBtn)
            layout.addView(googleButton)

            findViewById<TextView>(R.id.guest_login_btn).setOnClickListener {
                goToLogin(GuestLogin(this)
                    , false
                )
            }

            // Opens the account login screen and closes this one.
            findViewById<TextView>(R.id.bbg_login_btn).setOnClickListener{
                startActivity(Intent(this, BBGLoginActivity::class.java))
                finish()
            }

        }
    }

    /**
     * Any reflection exception here, such as the class not being found, propagates to the caller.
     */
    fun huaweiLogin() {
        val loginOperation = Class.forName("com.draviza.sdk.huawei.HuaweiLogin")
            .getConstructor(Activity::class.java).newInstance(this) as LoginOperation
        goToLogin(loginOperation, false)
    }

}
