/*
 * A TextView that styles itself, when constructed, as the NAVER sign-in button through
 * providerButton.
 */
package com.draviza.sdk.naver

import android.content.Context
import android.widget.TextView
import com.draviza.sdk.ui.providerButton

class NaverButton(context: Context) : TextView(context) {
    init {
        providerButton("NAVER", "bbg_naver_btn_logo", 0xFF03C75A.toInt())
    }
}
