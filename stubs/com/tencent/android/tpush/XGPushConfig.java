// Stand-in for the Tencent push SDK's XGPushConfig (outside code not available here): there is no
// push service to configure, so the settings are only logged.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public final class XGPushConfig {
    private static final String TAG = "XGPushConfig";

    public static void enableDebug(Context context, boolean debug) {
        Log.d(TAG, "enableDebug: " + debug);
    }

    public static void setMiPushAppId(Context context, String appId) {
        Log.d(TAG, "setMiPushAppId: " + appId);
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        Log.d(TAG, "setMiPushAppKey: " + appKey);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        Log.d(TAG, "enableOtherPush: " + enable);
    }
}
