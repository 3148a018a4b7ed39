/*
 * Returns a GUEST LoginType carrying DeviceUtil's stored UUID at once through returnBack, so
 * activityResult has nothing to handle.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.DeviceUtil

/** Guest sign-in: the account is this device's id. */
class GuestLogin(var activity: Activity) : LoginOperation() {
    /**
     * The UUID is created and saved on first use, so this install keeps signing in as the same
     * guest until that saved value is cleared.
     */
    override fun loginDetail() {
        returnBack(LoginType(OpenType.GUEST, DeviceUtil.getUUID(activity)))
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
