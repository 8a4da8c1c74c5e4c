// Stand-in for the Tencent push SDK's XGPushManager (outside code not available here): no vendor
// push service here, so registration always reports failure.
package com.tencent.android.tpush;

import android.content.Context;

public final class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        // Calls onFail at once, on the caller's thread; the Tencent SDK answers later.
        callback.onFail(null, -1, "no Tencent push service here");
    }
}
