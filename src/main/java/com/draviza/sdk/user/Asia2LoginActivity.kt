/*
 * Login screen variant that adds a NaverButton logging in with OpenType.NAVER, sends back
 * navigation to Asia2RecentActivity and uses an Asia2LoginReceiver for SDK events. onCreate
 * replaces whatever receiver the parent set up, and onDestroy detaches it before the parent's
 * teardown runs.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Asia2LoginReceiver
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.naver.NaverButton
import com.draviza.sdk.ui.UIUtils

open class Asia2LoginActivity : Tw2LoginActivity() {

    override var bbg_game_login: String = "google.naver.guest"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //初始化事件接收器
        sdkEventReceiver?.detach()
        // The parent's receiver is detached and dropped before the new one is assigned, so only
        // the Asia2LoginReceiver stays attached.
        sdkEventReceiver = null
        sdkEventReceiver = Asia2LoginReceiver(this)
    }

    override fun goBack() {
        startActivity(Intent(this, Asia2RecentActivity::class.java))
        // finish removes this screen once Asia2RecentActivity has been started.
        finish()
    }

    override fun addOtherLogin(type: String, layout: ViewGroup) {
        if (type.contains("naver")) {
            val naverBtn = NaverButton(this)

            naverBtn.setOnClickListener {
                if (UIUtils.isOneClick()) {
                    ConnectAccount.login(this, OpenType.NAVER)
                }
            }

            layout.addView(naverBtn)
        }
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the receiver is released while this activity is still
        // intact.
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        super.onDestroy()
    }

    // 屏蔽返回键
    override fun onBackPressed() {}

}
