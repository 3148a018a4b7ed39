/*
 * A TextView that styles itself, when constructed, as the Facebook sign-in button by calling
 * providerButton.
 */
package com.draviza.sdk.facebook

import android.content.Context
import android.widget.TextView
import com.draviza.sdk.ui.providerButton

class FacebookButton(context: Context) : TextView(context) {
    init {
        providerButton("Facebook", "bbg_facebook_btn_logo2", 0xFF1877F2.toInt())
    }
}
