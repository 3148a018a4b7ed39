package com.draviza.sdk.user

import android.content.Intent
import com.draviza.sdk.model.OpenType

/** The recent-accounts screen of the Asia build: its other-account login has Naver too. */
open class Asia2RecentActivity : Tw2RecentActivity() {
    /**
     * The Asia login screen is used, and this screen closes so back does not return to it.
     */
    override fun switch() {
        startActivity(Intent(this, Asia2LoginActivity::class.java))
        finish()
    }

    /**
     * Naver users get the Naver logo; getIdentifier gives 0 when the app has no such mipmap.
     */
    override fun setIcon(): Int = if (selectedUser?.openType == OpenType.NAVER) {
        resources.getIdentifier("bbg_naver_btn_logo", "mipmap", packageName)
    } else {
        super.setIcon()
    }
}
