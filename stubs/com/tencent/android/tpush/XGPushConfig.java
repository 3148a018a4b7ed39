// Stand-in for Tencent push's XGPushConfig: push settings.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    // Other phone makers' push channels do not exist here, so enabling them changes nothing.
    public static void enableOtherPush(Context context, boolean enable) {
    }
}
