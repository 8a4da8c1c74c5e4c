// Stand-in for the XUtil library's XUtil (outside code not available here): runs code on the main
// thread.
package com.xuexiang.xutil;

import android.os.Handler;
import android.os.Looper;

public final class XUtil {

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
