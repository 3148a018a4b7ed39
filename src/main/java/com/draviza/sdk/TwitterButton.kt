/*
 * A text button labelled X, set up by providerButton with the bbg_twitter_btn_logo resource and
 * opaque black.
 */
package com.draviza.sdk

import android.content.Context
import android.widget.TextView
import com.draviza.sdk.ui.providerButton

class TwitterButton(context: Context) : TextView(context) {
    init {
        providerButton("X", "bbg_twitter_btn_logo", 0xFF000000.toInt())
    }
}
