// Stand-in for Tencent push's XGPushManager: registers the device for push. The device token is made
// once per install (a random UUID) and kept in the app's SharedPreferences; registration answers with it
// on the main thread.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(deviceToken, 0));
    }

    // No account is ever bound to the token here, so there is none to clear.
    public static void clearAccounts(Context context) {
    }
}
