/*
 * A TextView that styles itself, when constructed, as the Google sign-in button through
 * providerButton.
 */
package com.draviza.sdk.google

import android.content.Context
import android.widget.TextView
import com.draviza.sdk.ui.providerButton

class GoogleButton(context: Context) : TextView(context) {
    init {
        providerButton("Google", "bbg_google_btn_logo2", 0xFF4285F4.toInt())
    }
}
