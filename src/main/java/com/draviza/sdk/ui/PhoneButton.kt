/*
 * Builds the Phone login button with its label, colour and optional icon.
 */
package com.draviza.sdk.ui

import android.content.Context
import android.widget.TextView

class PhoneButton(context: Context) : TextView(context) {
    init {
        providerButton("Phone", "bbg_activity_login_type_phone", 0xFF4A5A6A.toInt())
    }
}
