/*
 * Turns an own account and its password into a DRAVIZA credential immediately, without any screen.
 */
package com.draviza.sdk.bbg

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType

/** Own-account sign-in; the password is its MD5. */
class BBGLogin(var activity: Activity, var account: String, var password: String) : LoginOperation() {
    override fun loginDetail() {
        // The result is handed back synchronously, within the call itself.
        returnBack(LoginType(OpenType.DRAVIZA, account).also { it.password = password })
    }

    /**
     * Opens no other screen, so there is no result to handle.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
